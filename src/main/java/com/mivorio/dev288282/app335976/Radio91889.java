/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * offers per-track actions: sharing, track info, cache downloads, and setting a track as ringtone,
 * notification or alarm sound. onCreate either builds the playlist from resource arrays or asks
 * Radio91889_PlaylistManager to load or expand it, and that result arrives as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds the service and registers the receivers that
 * onStop unregisters, and the service connection callbacks reconcile the activity's playlist with
 * the service's copy. Repeat and shuffle modes persist in shared preferences, and the list scroll
 * position persists in activity preferences.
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
 * Listens for row clicks and row context menus from PlaylistAdapter and for clicks on the play,
 * pause, stop, previous, next, shuffle and repeat controls. refreshTrackList passes this same
 * instance to the adapter for both adapter callbacks.
 */
public class Radio91889 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * IDs of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog (3) starts the lookup whose result opens the info dialog (2).
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for ActivityCompat.requestPermissions, which onRequestPermissionsResult maps
     * back to a RingtoneManager type. They share numbers with the dialog IDs, but the two sets
     * travel through separate callbacks, so they do not collide.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it and, if
     * access was granted, resumes the stored storage-permission request.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean sIsFirstRun = true;

    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color last applied to the music controls by onToolbarSwatchReady. Only values
     * other than -1 are stored here.
     */
    private int swatchColor;

    /**
     * Text last written to the track title view. It is saved in onSaveInstanceState and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The playback paths check
     * it for null first and skip their work when the service is not connected.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. When it is null, the cache actions in the context menu start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list shown in the RecyclerView. onServiceConnected can replace it with the service's
     * copy, and the playlist manager's load and expand broadcasts can replace it with the
     * manager's copy.
     */
    private Playlist playlist;
    /**
     * Stream URI for which track info is not fetched; hasNewTrackInfo compares against it. It
     * survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types and files need expansion by the playlist manager. This flag
     * enables loading, saving, the refresh action and the reloads in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList and onServiceConnected start track 0 once both the list and the
     * service are available. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track whose info the progress dialog is fetching. It is saved as a Parcelable so that a
     * recreated activity can restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so that the progress dialog's cancel handler and onDestroy can
     * stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog will not fill the dialog while it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Scroll offset of the info dialog's description. It is saved while the dialog is shown and
     * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog, where a null or empty value hides that section. They
     * are saved across recreation so that the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * starts the spinner once the item has been created.
     */
    private boolean progressWhenReady;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu exists or when the
     * item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Permission request code still waiting to be completed, or -1 for none. It survives the trip
     * through the write-settings screen.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position of the track the pending permission request is for, or -1.
     * setRingtoneOrSound receives it when the permission result arrives.
     */
    private int pendingPermissionCode = -1;

    private TrackInfoCache pendingServiceRequest;

    /**
     * Play mode, read again from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Toolbar theme resource, -1 until onCreate resolves it through AppTheme. It is used to look
     * up the app name for the default share text.
     */
    int toolbarThemeRes = -1;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. bindingRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which spans a
     * configuration change.
     */
    private boolean retainingInstance;
    /**
     * These flags gate the context menu options and their handlers: ringtone, notification sound,
     * alarm sound, row share and the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the time view; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread. It is used to move dialog changes out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. The first code
     * path that acts on it resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as the RecyclerView NO_POSITION value -1, are ignored. Any other
        // index plays that row and logs a Radio/Play analytics event.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91889");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index into a loaded playlist, so the item ID that
        // comes back in onContextItemSelected refers to a real row.
        boolean isReady = playlist != null && playlist.isValidIndex(position);
        // If we aren't ready for context menu items, just return.
        if (!isReady) {
            return;
        }

        AudioItem dlItem = playlist.getItem(position);

        if (dlItem != null) {
            menu.setHeaderTitle(dlItem.title);
            // Each option is added with the row position as its item ID and its action as its
            // group ID, and onContextItemSelected decodes both. Group 6 opens track info, and only
            // a row with an item gets it.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option also requires telephony hardware, which isPhoneActive checks.
        if (ringtoneEnabled && this.isPhoneActive()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio91889_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This handles the return from the write-settings screen. If access is now granted, the
        // stored request and position continue with the storage-permission step; otherwise both
        // are discarded.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    this.requestStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        final Intent intent;
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this playlist to the service and then sends the service's play action
            // with the playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio91889");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous is sent to the service.
                // Otherwise only the local playlist cursor moves, and the rows are redrawn to mark
                // the new current track.
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list; otherwise
                // the local cursor advances with reason MANUAL and the rows are redrawn.
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, starting from the saved mode that
                // getPlaybackMode returns, and shows a toast for the new mode.
                if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist, or a null mode, the current mode counts as OFF, so a tap selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the playlist position set in onCreateItemContextMenu, and the group
        // ID carries the action. An ID of -1 belongs to another menu and is passed to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Each sound type first needs write-settings access. If it is missing, the system
                // settings screen is requested and onActivityResult resumes the flow. Otherwise
                // the storage permission is checked, and once it is granted the track goes to
                // SetRingtoneService.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Shares the row's now-playing text as plain text. An empty result falls back to
                // the listening_to string with the app name, and a missing playlist or item shows
                // an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(position);
                        if (dlItem != null) {
                            String text = buildNowPlayingText(dlItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarThemeRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    if (dlItem != null) {
                        // Stores the track and shows the progress dialog; the lookup itself starts
                        // in onPrepareDialog for that dialog.
                        pendingTrackItem = dlItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = dlItem.title;
                        // The play request is wrapped in a PendingIntent and handed to the cache
                        // service, which fires it once the download completes. Each PendingIntent
                        // gets its own request code from IdGenerator.next(), so it is not treated
                        // as the same PendingIntent as an earlier one created with the same code.
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio91889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        // The play intent also carries a separate PendingIntent that sends the
                        // playlist manager's load request for Radio91889_playlist.json.
                        Intent loadIntent = Radio91889_PlaylistManager.createLoadIntent(this, "Radio91889_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise AudioCacheService is started with the DOWNLOAD action, and
                            // the same autoplay PendingIntent is passed as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(dlItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", dlItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91889");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                        // Download only, without autoplay. It goes through the bound service when
                        // available and otherwise through a DOWNLOAD intent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", dlItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(dlItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Without it, the selection is still
                // reported as handled but nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    if (dlItem != null) {
                        audioCacheService.cancelDownload(dlItem.uri);
                    }
                }
                break;
            case 14:
            // Both group IDs play the selected row and log the same Play event as a row tap.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91889");
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing. Autoplay is switched off before the action is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // If this row is the service's current track, playback stops and the row's cache
                // state is reset to NONE. For any other row, only the cache state is reset, and
                // that needs the cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, either directly through the bound service or by
                // starting AudioCacheService with the DELETE action.
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    if (dlItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", dlItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(dlItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio91889_activity_title);

        // The playback controls live in a ViewStub that is inflated with the radio_controls
        // layout; if inflation yields nothing, the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already set, and each one gets this activity as
        // its click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter content changes do not alter the view's own size, so
        // updates need no relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the toolbar theme only once; a value that is already set stays as it is.
        if (toolbarThemeRes == -1) {
            toolbarThemeRes = AppTheme.getThemeId(this);
        }

        boolean haveTrackInfo = false;
        // Restores what onSaveInstanceState wrote, so the keys here must match the keys used
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // haveTrackInfo records that a track info lookup was in progress. Together with
            // showingTrackInfo, it selects a max age of 0 for the playlist load below.
            haveTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so a recreated activity does not
        // start the track a second time.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded and a non-expandable
        // one is built directly from resource arrays. When the manager is already loading or
        // expanding, the result arrives later through PlaylistManagerReceiver.
        if(!Radio91889_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91889_track_types, R.array.Radio91889_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // The max age is 86400000 ms, which is 24 hours, unless a track info dialog was
                // showing or being fetched, in which case 0 is passed.
                long maxAge = !showingTrackInfo && !haveTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the track file, title,
                // description and type arrays, using the saved shuffle mode and repeat OFF, and is
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio91889/radio_playlist_6";
                expander = expander.addTracks(this, R.array.Radio91889_track_files, R.array.Radio91889_track_titles, R.array.Radio91889_track_descriptions, R.array.Radio91889_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh launch the expandable flag and the refresh action are computed here;
            // after recreation they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91889_track_types, R.array.Radio91889_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // Keeps the refresh spinner visible for an expansion that is still running.
            if (Radio91889_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up our ad
        LinearLayout contentWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentWrapper);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // If we aren't restoring instance data, this will initialize the toolbar color values.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The info dialog's view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Indeterminate progress dialog. Cancelling it stops the running lookup and
                // removes the dialog, so onCreateDialog builds a fresh one next time.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            Radio91889.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        // When the share action is enabled, the share item is forced into the toolbar with its
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a spinner request made
        // before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout contentWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentWrapper);
    }

    @Override
    public void onDestroy() {
        // Stops any running track info lookup and drops the service reference before the
        // superclass tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;
        switch (item.getItemId()) {
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, getString(R.string.repeat_is_off));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, getString(R.string.repeating_current_song));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // The shuffle items apply the mode but leave handled false, so the superclass is also
            // asked about them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text and, for a remote item, appends its URI.
                // With no track in the service, it uses the playlist's current item. For example,
                // now-playing text "Song A" from a remote stream gives the listening_to text for
                // "Song A", a space, then the stream URI.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = this.buildNowPlayingText(currentItem);
                    }
                }

                // If we have a blank string, fill in a default message.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarThemeRes));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // Only shows a toast saying there is no current track.
                Toast.makeText(Radio91889.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the scroll position before the list is expanded again and redrawn.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91889");
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row so that restoreScrollPosition can return to it.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        if (id == DIALOG_ID_TRACK_INFO) {
            // The dialog is filled only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A missing or empty title shows the track_has_no_title text instead.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream status and description) has a heading, a
            // divider line and a text view. All three are shown for a non-empty value and hidden
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the dialog's layout, when the
                    // saved offset can be reached.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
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
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // With no track to look up, the progress dialog is removed in a posted runnable, which
            // runs after the current showDialog call has returned.
            if (pendingTrackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            } else {
                final AudioItem item = pendingTrackItem;
                // Live streams fetch stream metadata unless their URI equals lastBadHtml; in that
                // case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackInfo(item.uri)) {

                        pendingTrackItem = item;
                        // On cancel, the listener clears the pending state and removes the
                        // progress dialog. On success, it passes the metadata to showTrackInfo.
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            public void onCancelled() {
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }

                            @Override
                            public void onStreamInfo(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onCancelled() {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }

                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            // File tracks store artist, album and year here before showTrackInfo
                            // runs, and setTrackInfo leaves them alone for items that are not
                            // streams.
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            showTrackInfo(item, null);
                        }
                    };
                    // Assets are opened through AssetManager, relative to the playlist folder when
                    // one is set. For example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    // With no playlist, an IOException is raised deliberately.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            if (playlist == null) {
                                throw new IOException("No playlist loaded");
                            }
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // progress dialog is removed in a posted runnable.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is read by LocalInfoTask from its URI.
                        LocalInfoTask task = new LocalInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Dispatches by request code. pendingPermissionCode still holds the track position at this
        // point, so it has to be read before the reset at the end of this method.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stored request is finished whatever the outcome, including a denial or an empty
        // result from a cancelled request.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed, and the manager's stored status decides how.
        // EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio91889_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate restart the lookup after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read only while the dialog is on screen. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the play mode from PodcastPreferences on every start.
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Binds AudioService with its START action once, and the result arrives in
        // serviceConnection.onServiceConnected. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager only when its field is null.
        // onStop unregisters each receiver and nulls its field, so every start and stop pair up.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with what the service did while the activity was stopped.
        // It has no effect until the service is connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio91889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only once the connection has been established, and then lets the next onStart
        // bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // Dropping these cached views makes the next setTrackTitle, updatePlaybackUi and
        // resetProgress look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending spinner request.
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch color of -1 leaves the controls background unchanged, but the colors derived
        // from accentColor are still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it is registered in
     * onStart.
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
     * Updates the title, time, seek bar, buttons and rows from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so the controls show only this
            // list's playback.
            if(!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, or valueOf
                // throws an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing a track shows its title and the pause button, stops the blink, and
                    // resets the progress to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the time text until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change so that each row's play state
                // stays in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it has been looked up, and always
                // refresh the time text through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to results from Radio91889_PlaylistManager requests started by loadPlaylist,
     * savePlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing this list?
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The check above runs before the playlist field is replaced, so it compares the
                // service's list with the previous one. A service that has no playlist counts as
                // playing this one.
                Playlist loadedPlaylist = Radio91889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    // The saved repeat and shuffle modes are applied to the loaded list so that it
                    // matches the user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state move onto the new list first; then the
                    // rows are rebuilt, and the list is saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the pause blink, because the UI was just refreshed for a paused
                    // track of this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is the service playing this list?
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio91889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING needs action
                // here, and that action is ending the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache entry of every row in line with the storage state and with what the service
     * is playing, then redraws the list if any entry changed. activity must refer to the host
     * before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91889 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The storage and network state are read once for the whole pass.
                final boolean storageMounted = isExternalStorageMounted();
                final boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    AudioService audioService = activity.audioService;
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    CacheItem.CacheState state;
                    // The loop checks isCancelled on each row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem dlItem = activity.playlist.getItem(i);
                        if (dlItem != null) {
                            final String url = dlItem.uri;
                            boolean sameTrack = dlItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while storage is mounted and while its
                                // cache file still exists. Otherwise the keep flag is cleared.
                                if (item.cached) {
                                    // A pinned entry is unpinned when storage is unmounted or its
                                    // file is gone.
                                    if (!(storageMounted && activity.hasCacheFile(item.fileName))) {
                                        activity.audioCacheService.setOnDevice(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.hasCacheFile(item.fileName)) {
                                        activity.audioCacheService.setOnDevice(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                state = item.state;
                                // A queued entry starts downloading once the device is online,
                                // provided the item can be downloaded and is not a live stream.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // If we're queued and online, make it so.
                                    if (dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(dlItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !sameTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused. Any other service state
                            // leaves the entry unchanged and does not count as a change.
                            if (playingThisPlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only storage is checked. Pinned entries are unpinned if
                    // their file is gone, and DOWNLOADED entries are pinned or reset by the same
                    // rule as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem dlItem = activity.playlist.getItem(i);
                        if (dlItem != null) {
                            final String url = dlItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (storageMounted && activity.hasCacheFile(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setOnDevice(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.hasCacheFile(item.fileName)) {
                                        activity.audioCacheService.setOnDevice(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The adapter is notified only for a pass that was not cancelled and changed at least
            // one entry.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text for a track: the title, then any of artist, album and year in
     * parentheses, then the URI for remote items, all passed to the listening_to format string.
     * For example, title "Night", artist "Band", no album, year "2001" and remote URI "u" give
     * "Night (Band, 2001) u". Without a title, only the URI is used; with neither, an empty string
     * is passed in.
     */
    private String buildNowPlayingText(AudioItem dlItem) {
        String text = "";
        if (dlItem != null) {
            String title = dlItem.title;
            if (title != null && title.length() > 0) {
                String artist = dlItem.artist;
                String album = dlItem.album;
                String year = dlItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (dlItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += dlItem.uri;
                }
            } else {
                String url = dlItem.uri;
                if (url != null && url.length() > 0) {
                    text = dlItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission step of the sound-setting flow. The code and position are stored first
     * because the answer may arrive later in onRequestPermissionsResult. If the permission is
     * already held, the sound is set immediately and the stored values are cleared.
     */
    private void requestStoragePermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system asks for a rationale, a confirm dialog explains the need. OK
                // issues the request with the stored code, while Cancel or dismissal abandons it.
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio91889.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so this dispatches straight to setRingtoneOrSound
            // with the matching RingtoneManager type.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants this package write-settings access. The
     * result returns to onActivityResult under ACTION_MANAGE_WRITE_SETTINGS, which continues with
     * requestStoragePermission. Declining or dismissing clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                Radio91889.this.startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
     * its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Applies the mode to the service and to the local playlist, then saves it under REPEAT_MODE
     * so that getRepeatMode returns it later. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = this.getSharedPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Pass a null message to skip the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list, since they can be
     * different objects. It then saves the mode under PLAYLIST_MODE for getPlaybackMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }
        // Save the playlist mode
        SharedPreferences pref = this.getSharedPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Pass a null message to skip the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the Toast once and reuses it by changing its text. A null or empty message shows
     * nothing.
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
     * Picks the controls' foreground color: -1 means use the text color of the toolbar theme, and
     * any other value is used as given. The accent color defaults to that color and is replaced by
     * the theme's secondary color when a toolbar theme is set. The play, pause and stop icons are
     * tinted with SRC_IN, which keeps each icon's shape and replaces its color; the title and time
     * text get the same color.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getTextColor(themeContext);
                this.toolbarColor = swatchColor;
            }
        } else {
            this.toolbarColor = swatchColor;
        }
        this.toolbarAccentColor = this.toolbarColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(themeContext, this.toolbarColor);
        }

        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null) {
            // Set the play button color
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        icon = (ImageView) this.findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up the time view lazily and writes the text only if the view exists.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to index. When the adapter has an item there and the service is
     * connected, it gives the service this playlist, turns off the service's autoplay, and sends
     * the play action with that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem dlItem = adapter != null ? adapter.getItem(index) : null;

        if (dlItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the new now-playing
            // text.
            trackTitleView = null;
            // If the service is not bound yet, this binds with the same intent, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText so that it survives recreation, then writes it to the title
     * view, looking the view up if needed.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist is loaded, the position is
     * valid, and the item is not a live stream; for ringtones it also checks for telephony. Each
     * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and reports back through broadcasts.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem dlItem;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                dlItem = playlist.getItem(position);
            } else {
                dlItem = null;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (dlItem != null) {
            // A live stream can't be set as a sound.
            if (dlItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!isPhoneActive() && type == RingtoneManager.TYPE_RINGTONE) {
                // We can't set a ringtone on a Wi-Fi only device
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                final Intent msgIntent = new Intent(this, SetRingtoneService.class);
                msgIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", dlItem);
                msgIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                msgIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(msgIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "radio_event", built by lowercasing "Radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // The fields hold the info for the dialog, so the pending references are no longer needed.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The lookup callback can arrive off the main thread, so the dialog work is posted to
            // the handler.
            handler.post(new Runnable() {
                public void run() {
                    // Removes the progress dialog before showing the info dialog, and resets the
                    // scroll so that a new track starts at the top.
                    Radio91889.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // This is a reference comparison, so both null and the StreamMetadata.empty() instance
        // give a title without a song and an empty stream section. With real metadata, item title
        // "Station A" and song "Song B" give "Station A", two line separators, then "Song B".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text and 0 selects the offline text. Current,
            // unique, peak and max listeners and the bitrate then follow, each on its own line.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        // For stream items, artist, album and year are set to empty strings here, so
        // onPrepareDialog hides those sections. A track lookup sets them before this runs.
        if (item.type.isLiveStream()) {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }

        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a match means the stream lookup is
     * skipped.
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and a file of that
     * name exists in the service's cache directory.
     */
    private boolean hasCacheFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until the service is connected. If the service has no playlist, it simply
        // receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Both callers have just set the playlist field to loadedPlaylist. If the service
                // holds a different list that is not the same playlist, the method returns without
                // handing the loaded list over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Can we keep our current index?
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is searched for in the loaded list, first as an
                    // item and then by URI, giving -1 when it is absent. For example, if expansion
                    // moved the current item from row 3 to row 5, indexOf returns 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Set the index (if we can)
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state, so saveListState
                // records the real state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // Stops the blink and leaves the time visible. It does nothing before the time view has
        // been looked up.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void resetProgress() {
        // Looks up the seek bar if needed, then sets it and the time text back to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // When both buttons exist, exactly one is visible: pause while this playlist is playing
        // and play otherwise. A service playing another list therefore shows play here.
        playing = playing && isPlayingThisPlaylist();
        // Toggle the visibility of the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Toggle the visibility of the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service is connected and holds the same playlist as the activity, whether
        // or not it is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long expirationDeltaMilliSecs) {
        // Asks the playlist manager to load Radio91889_playlist.json and passes the max age in
        // milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.LOAD", null, this, Radio91889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio91889_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDeltaMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.SAVE", null, this, Radio91889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio91889_playlist.json");
        // The playlist is handed over through setCurrentPlaylist rather than as an intent extra,
        // so this call must come before startService.
        Radio91889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Starts expansion. A fresh playlist with the path, AUTOMATIC source, the saved shuffle
        // mode and repeat OFF is placed with the manager. The intent names the resource arrays to
        // fill it from and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio91889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio91889/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio91889_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91889_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91889_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91889_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91889_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio91889_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.showRefreshSpinner();
    }

    private void refreshTrackList() {
        // Creates the adapter on first use, with this activity as click and context-menu listener;
        // later calls swap the playlist into the existing adapter. Either way, the saved scroll
        // position is then restored.
        if (recyclerView == null) {
            return;
        } else {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91889));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            this.restoreScrollPosition();

            if (playlist != null && audioService != null) {
                // Autoplay set? Start playing once the list is available.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on another list, because
                    // && binds tighter than ||. A paused track of this same list is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        this.playTrack(autoPlayTrack);
                    }
                    // The launch request is consumed whether or not it started playback.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getSharedPrefs() {
        // Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
        return this.getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        // getPreferences keeps a file per activity class; listIndex defaults to 0, the top row.
        SharedPreferences options = this.getPreferences(Radio91889.MODE_PRIVATE);
        if (options != null) {
            int index = options.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first completely visible row, or 0 when there is none (for example, with
            // an empty list), together with the playlist's playback state name and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private boolean canWriteSettings() {
        boolean blnRet = true;
        // Write-settings access is a runtime grant only from API 23 (M); older versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            blnRet = Settings.System.canWrite(this);
        }
        return blnRet;
    }

    private boolean isPhoneActive() {
        // Returns false only when the device reports no phone radio; if TelephonyManager is
        // unavailable, true is assumed.
        boolean active = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            active = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return active;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // Expands the refresh item's action view as a spinner. With no menu item yet,
        // progressWhenReady records the request for onCreateOptionsMenu.
        boolean startWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshSpinner() {
        // Collapses the spinner if the item exists and always drops any pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The saved PLAYLIST_MODE wins; otherwise the playlist's mode is used, then the service's,
        // then SEQUENTIAL. A saved value must be a ShuffleMode name, or valueOf throws.
        Playlist.ShuffleMode mode = null;
        String savedMode = this.getSharedPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved REPEAT_MODE is used, or OFF when none is stored; a stored value must be a
        // RepeatMode name.
        String savedMode = this.getSharedPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void updatePlaybackUi() {
        // If we're linked to the service, connect to the playing track
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null)
                    this.setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Every 1000 ms while the service is playing, copies its position into the seek bar (if it has
     * been looked up) and the time text, then posts itself again. It stops reposting once playback
     * ends, and a position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each BlinkTimer tick toggles the time view between visible and invisible, which makes the
     * paused time blink.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // Takes the AudioService from the binder's serviceRef, marks it bound, refreshes the
            // UI, and restarts the blink for a paused track of this list.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();

            // A missing or empty service playlist is replaced with this one. When both are the
            // same playlist, the service's copy replaces the activity's, so the index and state
            // come from playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                // Keep the service's copy of the playlist
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // A pending launch autoplay, or the autoPlayPending start of track 0, runs now that
            // the service exists, and the request is then consumed.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the AudioCacheService from the binder, selects audio_cache.dat as its cache,
            // and calls mergeCache with Radio91889_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio91889_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and any pending service request.
            cacheServiceBound = false;
            pendingServiceRequest = null;
        }
    };
}
