/*
 * Runs the radio screen: it builds or loads a playlist of stations from string-array resources,
 * shows it in a RecyclerView, and controls a bound audio service by starting it with action
 * intents. Playlist loading, expanding and saving go to a separate playlist manager service. Its
 * results come back as local broadcasts, which PlaylistManagerReceiver handles by swapping in the
 * new playlist and syncing it to the audio service. onStart binds the audio service and registers
 * three local receivers, and onStop undoes both and saves the playlist. Context-menu actions cover
 * ringtone setting, sharing, a track-info dialog filled by background tasks, and cache downloads.
 * For ringtone setting, the chosen request and track are held in pendingRequestCode and
 * pendingTrackIndex across the write-settings and storage-permission steps.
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
 * Handles its own control buttons and also serves as the track-click and context-menu listener
 * that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Shoutcastradio_1586611627_269f7bdc1a extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /* Intents and extras */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.LOAD";
    /**
     * loadPlaylistFromFile, savePlaylist and expandPlaylist send these manager actions as
     * started-service intents; the answer always arrives asynchronously as one of the broadcasts
     * below, never as a return value.
     */
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.EXPAND";

    /**
     * onStart registers these broadcast names for PlaylistManagerReceiver, and each one selects a
     * branch of its onReceive; the manager has to send exactly these strings for the activity to
     * react.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.ERROR";

    /**
     * Extras for manager requests: a load carries the file name and maximum age, and an expand
     * carries the four resource-array ids, the file name and the save-after-expanding flag.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";

    /**
     * The same file name goes into every load, save and expand request and into createLoadIntent,
     * so all of them read and write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1586611627_269f7bdc1a_playlist.json";

    /**
     * ACTION_START is used only for the bind in onStart, and ACTION_PLAY only for the
     * PendingIntent in createPlayIntent; pause, stop, next and previous actions come from the
     * service's own getters instead.
     */
    private static final String ACTION_START = "com.mivorio.dev288282.app335976.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev288282.app335976.audio.action.PLAY";

    /**
     * Extras that play intents carry; EXTRA_TRACK_INDEX is the playlist position to start, and
     * EXTRA_PLAYER_TYPE is always PLAYER_TYPE_RADIO here.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev288282.app335976.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev288282.app335976.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev288282.app335976.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev288282.app335976.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev288282.app335976.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE";

    /**
     * onStart registers these names for AudioServiceReceiver; TRACK_CHANGED is in the filter, but
     * the receiver takes no action for it.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR = "com.mivorio.dev288282.app335976.broadcast.ERROR";

    /**
     * These cache actions are used only when audioCacheService is null, so a request still reaches
     * the cache service as a started-service intent rather than a direct method call.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev288282.app335976.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev288282.app335976.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev288282.app335976.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT";

    /**
     * Extras read by SetRingtoneService, filled in startSetRingtone with the item, the playlist
     * folder and a RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
            "com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR";

    /**
     * PREFS_FILE is a named preferences file that holds the shuffle and repeat modes as enum
     * names; the STATE_ keys go instead to the activity's own getPreferences file in
     * saveListState.
     */
    private static final String PREFS_FILE = "com.mivorio.dev288282.app335976.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_PLAYBACK_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Only STATE_LIST_INDEX is read back, in restoreListPosition; the player state and current
     * track are written but not read by this class.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /* Other constants */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the progress dialog runs
     * while a metadata task works, and showTrackInfo then replaces it with TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Put on every intent sent to the audio service and assigned to audioService.playerType each
     * time this activity hands the service a playlist.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share fallbacks use it
     * to get the app name.
     */
    int themeId = -1;
    /**
     * Hold a ringtone request while the user is away on the write-settings screen or in the
     * permission prompt; -1 in either means nothing is pending, and each result path resets both
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each flag gates one context-menu entry: onCreateItemContextMenu adds the entry only while
     * its flag is true, and onContextItemSelected re-checks the flag before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by titleBlinker on every tick to alternate the time view between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Mirrors the last text passed to setTrackTitle; it is saved in the instance state so onCreate
     * can restore the title line after recreation.
     */
    private String statusText;
    private Toast toast = null;
    private int toolbarSwatchColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; it stays null until the first bind
     * completes, which is why every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true once connected, and serviceBindPending is true once a bind has been
     * requested; together they stop onStart and playTrack from binding twice. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A running cache-sync task is cancelled in onStop so its loop stops at the next isCancelled
     * check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so runnables posted to it run on that thread; task callbacks use
     * it to switch dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index to play from the launching intent, or -1 for none; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation then. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable means
     * the playlist comes from the manager rather than being built in place, and it gates the save
     * in onStop and the resync in onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until the menu is created, or whenever the refresh item was removed; the refresh
     * animation helpers check for this.
     */
    private MenuItem refreshMenuItem;

    /* Track info */
    boolean showingTrackInfo;
    /**
     * Track-info fields are written into the instance state and read back in onCreate, so the info
     * dialog and its scroll position survive recreation.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata request failed; hasChangedHtml compares against it to
     * skip a repeat request. It is volatile so a write from a task callback is visible to other
     * threads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Null until it is built in onCreate or delivered by the manager; PlaylistManagerReceiver and
     * onServiceConnected replace it with a new object.
     */
    private Playlist playlist;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private TrackInfoCache pendingRecord;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        // playTrack moves the local playlist's current index first, then asks the service to play
        // that index.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611627_269f7bdc1a");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each entry's group id picks the action in
        // onContextItemSelected, and its item id carries the track position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; without an item the menu gets a
                // generic header and only the flag-gated entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, because hasCellularPhone reports false
            // for devices whose phone type is NONE.
            if (ringtoneEnabled && hasCellularPhone()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position that menu.add stored; -1 means the entry is not a
        // track entry, so super handles it.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action. Groups 11 to 19 are download, playback and cache
        // actions, and each one re-checks playlist and services because they may have changed
        // since the menu opened.
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }

                // canWriteSettings is always true below API 23. When writing is not allowed, the
                // user is first sent to the write-settings screen, and onActivityResult continues
                // to the storage permission.
                if (canWriteSettings()) {
                    requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                }

                break;

            case 2:
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                            index);
                }

                break;

            case 3:
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                }

                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                String shareText;
                AudioItem currentItem;

                if (playlist != null) {
                    currentItem = playlist.getItem(index);

                    if (currentItem != null) {
                        // The share text falls back to the app name when the track description is
                        // empty.
                        shareText = buildTrackDescription(currentItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppTheme.getAppName(this, themeId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);

                    if (info != null) {
                        // The item must be set before showDialog, because onPrepareDialog for
                        // GETTING_TRACK_INFO_DIALOG reads it to pick which metadata task to start.
                        trackInfoItem = info;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;

            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    // Download-then-play applies only to downloadable items that are not live
                    // streams; other items do nothing here.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Intent playIntent = createPlayIntent(index, ai.title);

                        // IdGenerator.next gives each PendingIntent its own request code.
                        // PendingIntents that differ only in extras count as the same, so a shared
                        // code would make a second track's request reuse the first one's intent.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent,
                                0);

                        if (pending != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as ACTION_DOWNLOAD with autoplay on and the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent(
                                        ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra(EXTRA_FROM_URI, ai.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pending);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611627_269f7bdc1a");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A plain download that does not start playback when it finishes;
                                // the intent fallback sends EXTRA_AUTOPLAY false to match.
                                audioCacheService.startDownload(ai.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra(EXTRA_FROM_URI, ai.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the connected cache service, and there is no intent fallback,
                // so with no connection nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case 14:
            // Both groups just play the track, the same as a tap on the row.
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611627_269f7bdc1a");
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause, and Stop below, act only when the service is playing this same
                    // playlist and the chosen row is its current index; any other row is ignored.
                    boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (playingTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (playingTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 18:
                // Remove from the cache
                if (audioService != null && playlist != null) {
                    // When the chosen track is the one playing, playback stops before its cache
                    // status is reset to NONE. The list is redrawn only when a status change took
                    // place; the playing branch sets the flag even when the cache service is not
                    // connected.
                    boolean deleted = false;
                    boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (playingTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                        }

                        deleted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        // Deleting goes to the cache service directly when it is connected, or as
                        // an ACTION_DELETE intent with the URI when it is not.
                        if (audioCacheService != null) {
                            audioCacheService.delete(ai.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    ACTION_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra(EXTRA_FROM_URI, ai.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to super. Every known group returns true, even when its
                // feature flag made it break without doing anything.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586611627_269f7bdc1a_activity_title);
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
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array
                .activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable
                (this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen: if writing is now allowed, the stored request
        // goes on to the storage-permission step; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the title text color is
        // applied in both cases.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this activity's playlist to the service and starts its current index; for
        // example, a current index of 3 sends 3, and a null playlist sends 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611627_269f7bdc1a");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and Next go to the service only while it plays this playlist. Otherwise
            // only the local playlist's index moves and the list is redrawn, without starting
            // playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other value, including a null mode,
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaybackMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist or
            // repeat mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1586611627_269f7bdc1a_activity_title);

        // Attempt to inflate the radio controls stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is pointed at the radio controls layout. NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout instead of taking the stub's id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View controls = viewStub.inflate();

            if (controls == null) {
                // Hide it
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and then cached; the null checks let the screen work with
        // a layout that lacks some buttons.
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

        // The layout must contain R.id.recycler, since it is used without a null check; fixed size
        // lets RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize theme ID, if not initialized.
        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo;

        // gettingTrackInfo ends up true when the info dialog was showing or a metadata fetch was
        // pending; the load below then uses a maximum age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was still in progress at save time, so onPrepareDialog
            // for the progress dialog starts a new fetch for it.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the activity starts its own load or builds the playlist now;
        // when it is busy, no new request is sent and the result arrives through
        // PlaylistManagerReceiver.
        if (!Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesRid = R.array.
                    Shoutcastradio_1586611627_269f7bdc1a_track_types;

            int trackFilesRid = R.array.
                    Shoutcastradio_1586611627_269f7bdc1a_track_files;

            // The type and file arrays decide whether the playlist needs expansion by the manager
            // or can be built here from resources.
            playlistExpandable = Playlist.isExpandable(this, trackTypesRid, trackFilesRid);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is 86,400,000 ms, which is 24 × 60 × 60 × 1000.
                long maxAge = 86400000; // 24 hours

                // While track info was open or being fetched, the load request carries a maximum
                // age of 0 instead of 24 hours.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylistFromFile(maxAge);
            } else {
                // A playlist that cannot be expanded is built right away from the four arrays and
                // shown, with no round trip to the manager.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Shoutcastradio_1586611627_269f7bdc1a/radio_playlist_55";

                int titlesRid = R.array.
                        Shoutcastradio_1586611627_269f7bdc1a_track_titles;
                int textRid = R.array.
                        Shoutcastradio_1586611627_269f7bdc1a_track_descriptions;

                pe = pe.addTracks(this, trackFilesRid, titlesRid, textRid, trackTypesRid);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlaybackMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();

                playlist = pe.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; on recreation they were already restored
            // from the bundle.
            if (savedInstanceState == null) {
                int trackTypesRid = R.array.
                        Shoutcastradio_1586611627_269f7bdc1a_track_types;

                int trackFilesRid = R.array.
                        Shoutcastradio_1586611627_269f7bdc1a_track_files;

                playlistExpandable = Playlist.isExpandable(this, trackTypesRid, trackFilesRid);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress for an expansion that is already running; startRefreshAnimation
            // defers this until the menu exists.
            if (Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears the item, so a later
                // onPrepareDialog will not fetch again; removeDialog discards the cached dialog.
                // Nothing happens here when no task is running.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

        // When sharing is on, the share item always shows on the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is true. A reference is stored for
        // the animation helpers, and an animation requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument menu setup, passing the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback cannot show a dialog on a destroyed
        // activity; the item and service references are dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This option always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion, because the new playlist will
                // rebuild the list; the progress animation starts inside expandPlaylist.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586611627_269f7bdc1a");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat options count as handled only when a playlist exists; otherwise the item
                // goes on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;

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

            case R.id.share:
                // The share text comes from the service's now-playing text when it has a track,
                // with a remote URI appended, for example "listening to Song A" plus a space and
                // the stream URI. Otherwise it comes from the local current item. Empty text falls
                // back to the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();

                    // The no-track placeholder text is not shared as a title.
                    if (trackText != null && trackText.length() > 0
                            && !trackText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();

                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackDescription(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppTheme.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle options apply the mode but leave handled false, so the item is still
            // passed to super afterwards.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so restoreListPosition can return to it
        // the next time the list is refreshed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the dialog from the stored fields. Each optional field shows its heading,
                // divider line and text together when it is non-empty, and hides all three when it
                // is null or empty; for example, an empty artist sets all three artist views to
                // GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty or null title shows the no-title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);

                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(
                            R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; an immediate scrollTo would run before the content has a
                                // height.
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

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Picks the fetch by item kind: a live stream uses StreamInfoTask, a bundled asset
                // uses AssetInfoTask on an asset descriptor, and anything else uses LocalInfoTask
                // on the URI. Without an item, the progress dialog is just removed.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isLiveStream()) {
                        // Skip the metadata request for a stream whose info page failed last time
                        if (hasChangedHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask.Listener listener =
                                    new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata) {
                                    // A null result is treated like a failed request.
                                    if (metadata == null) {
                                        onMetadataError();
                                        return;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                // Storing the URI makes the next info request for this stream skip
                                // the network; the dialog still opens, with empty metadata.
                                public void onMetadataError() {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // This listener stores artist, album and year, then passes null metadata
                        // to showTrackInfo so those values are kept and no stream section is
                        // shown.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                showTrackInfo(item, null);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Bundled files live under the playlist folder when one is set;
                                // for example, folder "radio" and URI "a.mp3" give "radio/a.mp3",
                                // and a null or empty folder leaves "a.mp3".
                                String assetFilename = folder != null && !"".equals(folder)
                                        ? folder + "/" + uri : uri;

                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});

                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // On failure the progress dialog is removed and the info dialog
                                // opens with blank artist, album and year, so the user still sees
                                // the title and description.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted so the progress dialog is removed after onPrepareDialog returns, not
                    // while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A grant starts the ringtone type that matches the request code; a denial or an empty
        // result array does nothing beyond clearing the pending request below.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to super, so a stale track index
        // cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the activity resyncs with the manager's last
        // status: EXPANDED triggers a fresh expansion, SAVED reloads with a 24-hour limit, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus loadState = Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.getStatus(this);

            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadState == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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
        // Marks a configuration-change retention; onPause resets the flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is parcelled; finding it again in onCreate triggers a new fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing; otherwise no offset is
        // stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View rv = trackInfoView.findViewById(R.id.scrollview);

            if (rv != null) {
                trackInfoScrollY = rv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    public void onStart() {
        super.onStart();

        // The play mode is re-read on every start.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Binds at most once per start; BIND_AUTO_CREATE creates the service if it is not running,
        // and the ACTION_START intent carries the radio player type.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent(ACTION_START,
                    null, this, AudioService.class);

            startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, so broadcasts sent while the activity
        // is stopped are missed; the updateNowPlayingUi call at the end catches up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the title, time and buttons up to date with the service's state, since broadcasts
        // sent while stopped were missed.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // After unbinding, the audioService field keeps its reference; only onDestroy sets it to
        // null.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Dropping the cached views makes the next updateNowPlayingUi look them up again and set
        // the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats an item for sharing. For example, title "T", artist "A" and year "Y" give "T (A,
     * Y)"; only album "B" gives "T (B)"; no extras gives "T". A remote item gets its URI appended,
     * an item with no title uses its URI alone, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The details go in parentheses, in the order artist, album, year, joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += trackTitle + " (";

                    if (hasArtist) {
                        itemDescription += artist;

                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }

                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;

                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else {
                        itemDescription += year;
                    }

                    itemDescription += ")";
                } else {
                    itemDescription += trackTitle;
                }

                if (item.isRemote()) {
                    itemDescription += (itemDescription.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        itemDescription = getString(R.string.listening_to, itemDescription);

        return itemDescription;

    }

    /**
     * Permission request codes, also stored in pendingRequestCode; each one maps to one
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Stores the request first so every later callback knows the track and type. With storage
     * access already granted, it starts setting the sound at once and clears the pending state.
     * Otherwise it shows a rationale dialog, whose OK asks the system, or asks the system
     * directly.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The system answers through onRequestPermissionsResult using the stored request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Shoutcastradio_1586611627_269f7bdc1a.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the request code maps directly to a RingtoneManager
            // type.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to read the stored playlist if it is newer than maxAge; a LOADED broadcast
     * delivers it, and NOT_LOADED leads to an expansion.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent loadIntent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                this,
                Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.class
        );

        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE, maxAge);

        startService(loadIntent);
    }

    /**
     * Clears the task and item first, so a later prepare of the progress dialog starts no new
     * fetch, then does the dialog swap on the handler's thread. A non-null metadata fills the
     * stream section and blanks artist, album and year; null metadata keeps them.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog opens, so the two
                    // never show together.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcastTextTop = "";

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String currentSong = metadata.getSongTitle();

                        // For example, item title "Station" with song "Tune" gives "Station", a
                        // blank line, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = currentSong.length() > 0 ? (item.title + lineSeparator +
                                lineSeparator + currentSong) : item.title;

                        // A non-zero status shows as online. The listener, peak, maximum and
                        // bitrate lines follow, each on its own line.
                        String shoutcastText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

                        shoutcastTextTop = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastTextTop;
                    // For streams, artist, album and year are blanked, so onPrepareDialog hides
                    // those rows for this item. Other items keep the values already stored.
                    if (metadata != null) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button argument; closing
     * the dialog any other way goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while playing and the service is on this playlist; in every
     * other case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();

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
     * The path is relative to the cache service's directory; the result is false when that service
     * is not connected or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * True for a non-null URI that differs from the last failed one, and false for a null URI.
     */
    private boolean hasChangedHtml(String currentDisplayUri) {
        boolean newDisplayUri = currentDisplayUri != null && !currentDisplayUri.equals(
                lastBadHtml);

        return newDisplayUri;
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen, and
     * onActivityResult with REQUEST_WRITE_SETTINGS continues the request. Cancel or dismissal
     * drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the settings screen open on this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:"
                                        + "com.mivorio.dev288282.app335976"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist with only its path, source, modes and owner set, with no tracks
     * added, plus the resource-array ids. The manager expands the tracks from these, saves them
     * under PLAYLIST_FILENAME, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST,
                null,
                getApplicationContext(),
                Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Shoutcastradio_1586611627_269f7bdc1a/radio_playlist_55";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaybackMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        // setCurrentPlaylist must run before startService, because the manager picks up the
        // playlist from there.
        Playlist defaultPlaylist = pe.build();
        Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

        int filesRid = R.array.
                Shoutcastradio_1586611627_269f7bdc1a_track_files;

        int titlesRid = R.array.
                Shoutcastradio_1586611627_269f7bdc1a_track_titles;

        int descriptionsRid = R.array.
                Shoutcastradio_1586611627_269f7bdc1a_track_descriptions;

        int typesRid = R.array.
                Shoutcastradio_1586611627_269f7bdc1a_track_types;

        intent.putExtra(EXTRA_FILES_RESOURCE_ID, filesRid);
        intent.putExtra(EXTRA_TITLES_RESOURCE_ID, titlesRid);
        intent.putExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, descriptionsRid);
        intent.putExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, typesRid);
        intent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different logical playlist, it
     * returns without changing anything. If the service holds another object of the same playlist,
     * the selection it is playing carries over first. The service's playback state is also copied
     * onto the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Carrying the selection over is needed only when the service's object is not the
                // one this activity already holds.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is on selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // For example, the service index is 4, but the item at 4 is no longer the
                    // playing item: the playing item is searched for in the new playlist, for
                    // example found at 7, then by URI. If both searches give -1, the new playlist
                    // keeps its own index.
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and item exist, that the
     * item is not a live stream, and that a ringtone request has a phone radio. Each failed check
     * shows a toast; otherwise the set request goes to SetRingtoneService.
     */
    private void startSetRingtone(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;

                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }

                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item itself plus the playlist folder, so it
                        // can find a bundled file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, ai);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);

                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 means the color comes from the toolbar theme attribute; if that attribute is not
     * resolved, primaryColor stays unchanged. The secondary color is derived from the primary one,
     * and SRC_IN tints the icons to the primary color.
     */
    private void applyThemeColor(int titleTextColor) {
        // -1 means use the color from the toolbar theme
        if (titleTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (resId != 0) {
                titleTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, resId));

                primaryColor = titleTextColor;
            }
        } else {
            primaryColor = titleTextColor;
        }

        // secondaryColor defaults to the primary color and is replaced only when the toolbar theme
        // resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView pv = (ImageView) findViewById(R.id.play);
        if (pv != null) {
            pv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pausev = (ImageView) findViewById(R.id.pause);
        if (pausev != null) {
            pausev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        TextView ctv = (TextView) findViewById(R.id.time_current);
        if (ctv != null) {
            ctv.setTextColor(primaryColor);
        }

        ImageView sv = (ImageView) findViewById(R.id.stop);
        if (sv != null) {
            sv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when trackTitleView
     * is null, which happens after onStop or playTrack clears it. A position of -1 shows "0:00",
     * and while playing the progress updater is scheduled 1000 ms later.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // setTimeText above has just looked up currentTimeView, so the delayed updater
                // runs on it when the view exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The local index moves even without a service. The item is looked up through the adapter, and
     * playback starts only when both the item and the service exist. If not bound, the play intent
     * is also used to bind, and onServiceConnected then updates the screen.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem info = adapter != null ? adapter.getItem(trackIndex) : null;

        if (info != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

            startService(intent);

            // Clearing the cached view makes updateNowPlayingUi write the new track's title.
            this.trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores it by enum name so
     * getRepeatMode can restore it, and shows a short toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
                getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYBACK_REPEAT_MODE,
                        repeatMode.name());
                // commit writes synchronously, so the mode is on disk before a following load
                // reads it through getRepeatMode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores it for getPlaybackMode.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        Playlist p = playlist;

        if (p != null) {
            playlist.shuffleMode = mode;
        }

        p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it is still saved and
     * restored.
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
     * True only when a service is connected and its playlist is the same logical playlist as this
     * activity's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A single Toast is reused, so quick repeated mode changes replace its text instead of
     * queueing one toast per change.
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
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
     * callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Builds the intent the cache service fires when a download finishes. It carries the index,
     * the radio type, the playlist id and, when non-empty, the title, plus a PendingIntent that
     * starts the manager's load of PLAYLIST_FILENAME.
     */
    private Intent createPlayIntent(int trackIndex, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);

        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        // The key prefix names the manager's stored state, so the service can find the same
        // playlist.
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.getKeyPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }

        // For loading the playlist
        Intent manager = Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME);
        // A fresh request code keeps this load PendingIntent apart from the ones made for other
        // tracks.
        PendingIntent pending = PendingIntent.getService(this, IdGenerator.next(), manager, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pending);

        return intent;
    }

    /**
     * A stored preference wins; otherwise the mode comes from the local playlist, then the
     * service, then SEQUENTIAL. The local playlist's own mode may be null.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode result = null;
        // Enum valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        String savedMode = getAudioPreferences().getString(PREFS_PLAYLIST_MODE, null);
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads only the stored preference, defaulting to OFF; it never looks at the playlist or the
     * service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getAudioPreferences().getString(PREFS_PLAYBACK_REPEAT_MODE, null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter the first time and only swaps its playlist after that, then restores the
     * scroll position and handles any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int itemLayoutRid = R.layout.audio_list_row_shoutcastradio_1586611627_269f7bdc1a;

                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, itemLayoutRid));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row stored by saveListState, or to row 0 when nothing is stored.
            restoreListPosition();

            // Auto-play the track requested by the launching intent, if any.
            if (playlist != null && audioService != null) {
                // Auto-play needs both a playlist and a service; with neither request pending the
                // method returns early.
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // && binds tighter than ||, so this reads "stopped, or paused on another
                    // playlist"; for example, paused on this playlist does not restart playback.
                    if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    // The request is consumed whether or not it played, so a later refresh will
                    // not retry it.
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Before API 23 there is no write-settings permission, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            result =
                    Settings.System.canWrite(this);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Defaults to row 0 when no position is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index when a
     * playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompleteVisibility = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, so row 0 is stored
            // instead.
            if (firstCompleteVisibility == -1) {
                firstCompleteVisibility = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, firstCompleteVisibility);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts an asynchronous save through the manager; the answer is a SAVED broadcast, which
     * PlaylistManagerReceiver ignores.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                ACTION_SAVE_PLAYLIST,
                null,
                this,
                Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.class);

        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Must come before startService, because the manager takes the playlist from
        // setCurrentPlaylist rather than from the intent.
        Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Expands the refresh item to show progress when it exists; otherwise it records the request
     * so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start an animation that
     * is no longer needed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Each tick toggles the time view's visibility to make it flash. AudioServiceReceiver starts
     * it on Paused; on the other states it stops it and forces the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = titleVisible ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops when it is not. It
     * posts through the seek bar when one is cached, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar moves along with the time text only when it has been looked up,
                // which happens on a Stopped broadcast.
                if (seekBar != null) {
                    int position = audioService.getPosition();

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
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings cache records in line with the files on disk and the service's playback state, in the
     * background. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1586611627_269f7bdc1a activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both checks run once per pass; without mounted storage every cached file counts
                // as missing.
                boolean storageMounted = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Track status is synced only when the service plays this playlist; otherwise
                    // each item is compared against AudioItem.empty().
                    boolean syncTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = syncTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrentTrack = ai.isSameAs(currentTrackItem);

                            // Only items the cache service knows about are reconciled; unknown
                            // URIs keep no record.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem choice = activity.audioCacheService.getItem(uri);

                                // A record marked cached whose file is gone is marked off-device.
                                if (choice.cached) {
                                    boolean trackCached = storageMounted
                                            && activity.cachedFileExists(choice.fileName);

                                    if (!trackCached) {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (choice.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet marked cached becomes on-device
                                    // when its file exists, and goes back to NONE when it does
                                    // not.
                                    boolean trackCached = storageMounted
                                            && activity.cachedFileExists(choice.fileName);

                                    if (trackCached) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = choice.state;

                                // A queued item starts downloading once the network is connected,
                                // as long as it is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(ai.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!syncTrack || !isCurrentTrack)) {
                                    // A record left PLAYING or STREAMING for a track that is not
                                    // the current one is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change while
                            // stopped.
                            if (syncTrack && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only files are reconciled; the continue statements skip
                    // items that need no change, so they do not set changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem choice = activity.audioCacheService.getItem(uri);

                                if (choice.cached) {
                                    boolean trackCached = storageMounted
                                            && activity.cachedFileExists(choice.fileName);

                                    if (trackCached) {
                                        continue;
                                    }

                                    activity.audioCacheService.setOnDevice(uri, false);
                                } else {
                                    if (choice.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean trackCached = storageMounted
                                            && activity.cachedFileExists(choice.fileName);

                                    if (trackCached) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask can carry the result to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only after an uncancelled pass that changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
     * missing one triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out against the old playlist, before the swap: true when the service has
                // no playlist or holds the same logical one, so the service then follows the new
                // object.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat comes from getRepeatMode() on every load; shuffle from getPlaybackMode().
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // getCurrentPlaylist hands over the loaded playlist. A null result means nothing
                // is applied.
                Playlist loaded = Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.getCurrentPlaylist();

                // The stored preferences override the shuffle and repeat modes read from the file.
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded playlist back through the manager, now with the preference
                    // modes.
                    savePlaylist();

                    // The service gets the new object even when syncServicePlaylist already
                    // returned early for it.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlayingUi();

                    // Restarts the flashing time display if the service is paused on this
                    // playlist.
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When no stored playlist is available, it falls back to rebuilding from
                // resources.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same swap as for a load, but with no save here, since the expand request already
                // asked the manager to save. The animation stops even when no playlist came back.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist expanded = Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Stopping here ends the progress started in expandPlaylist or onCreate.
                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status is a PlaylistStatus name; only ERROR_EXPANDING changes the screen, by
                // stopping the refresh animation.
                String status = intent.getStringExtra(EXTRA_STATUS);

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
                    // name.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(status);

                    switch (loadState) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so a different screen's playback does
            // not change these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing one.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                switch (newState) {
                    // Preparing shows the pause button and the new title and resets the time to
                    // "0:00", with the time view kept visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar if needed, resets it and the time, shows play,
                    // stops any flashing, and clears the title.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it is not already the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the flashing time display.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The position from the broadcast, 0 when missing, updates the seek bar when it is
                // cached, and the time text in both cases.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // Empty text shows the placeholder. New text that arrives while the service is
                // stopped blanks the title instead, unless the title already shows the
                // placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action)
                    && BROADCAST_AUDIO_ERROR.equals(action)) {
                // Audio errors replace the title line with the message; a null message leaves the
                // title as it is.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs for binds from onStart and from playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The screen is refreshed as soon as the service is connected, then the playlists are
            // reconciled.
            updateNowPlayingUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // The audio service may have a playlist that doesn't match
                // this activity's. Only update if it should.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it; if that is the same logical
                // playlist, the activity and adapter switch to the service's object so both share
                // one current index. An empty or missing service playlist is replaced with this
                // one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes over this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // A launch request that refreshPlaylistView could not handle yet runs here, now
                // that a service exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, it points the cache service at its shared cache file and then merges this
     * screen's own file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache must be selected before the merge, so the merge goes into that
            // cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1586611627_269f7bdc1a_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending record is dropped together with the cache connection.
            pendingRecord = null;
        }
    };
}
