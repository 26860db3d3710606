/*
 * Runs a radio playlist screen. It shows the stations in a RecyclerView, controls playback through
 * a bound AudioService, and sends downloads and deletions to AudioCacheService. onStart binds the
 * audio service and registers three local receivers. onServiceConnected then syncs this screen's
 * playlist with the service's and starts any pending track, while clicks and context-menu items
 * send intents to the services and broadcasts from them redraw the title, time, buttons and list.
 * The playlist is loaded, expanded or saved by Radio205710_PlaylistManager, whose replies reach
 * PlaylistManagerReceiver, which installs the list and calls refreshList. Track info uses dialog 3
 * (progress) and dialog 2 (result); the trackInfo fields survive recreation through
 * onSaveInstanceState and onCreate.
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
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener for the playlist adapter, so most user input arrives through this class's own
 * callbacks.
 */
public class Radio205710 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the palette swatch from onToolbarSwatchReady and is used as the music controls'
     * background color.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string, so a real title can be blanked on Stopped while the placeholder is left.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy, so every caller checks it before
     * sending an intent built from its action strings.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, downloads and deletions go to the cache service as startService intents;
     * when it is set, they are direct method calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; cancel(true) stops the item loop, which checks isCancelled
     * on each pass.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows, restored on
     * recreation, and set to 0 for each new result so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it are written only by fillTrackInfo and restored in onCreate,
     * so dialog 2 can be shown again with the same text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the result
     * arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so a restart knows a
     * fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI compared by isNewHtml. A live stream whose URI equals it skips StreamInfoTask
     * and shows empty metadata at once. It is volatile, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Computed by Playlist.isExpandable from the track arrays (or restored); when true the
     * playlist comes from the manager's saved file, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays track 0 and clears it; an autoPlayTrack
     * request takes priority over it.
     */
    private boolean startPlaybackPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when no refresh menu item exists yet, so onCreateOptionsMenu can
     * start the progress once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Both dialog listeners clear it, and onCreate
     * uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoCache cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppTheme.getThemeId, and share texts
     * use it to fetch the app name.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex this remembers a sound choice (menu group 1 ringtone, 2
     * notification, 3 alarm) across permission dialogs and the settings screen; -1 in either means
     * nothing pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerPreference = PlaybackMode.STREAM;
    /**
     * One Toast is reused by showToast, so repeated toggles replace the text shown instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Start value only; applyToolbarTheme overwrites both colors in onCreate and when the toolbar
     * swatch arrives.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; bindPending marks
     * a bind request still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The context menu offers ringtone, notification and alarm items only when these flags are
     * true, and onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share item in the row context menu; showShareOption decides whether the
     * options menu keeps its share action.
     */
    private boolean canShare = true;
    private boolean showShareOption = true;
    /**
     * Visibility to apply on the next blink tick; stopBlinking restores the view to VISIBLE.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its Runnables run on the activity's thread; task callbacks
     * post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The first of
     * onServiceConnected and refreshList that can play it consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects this screen to AudioService. On connection it adopts or hands over the playlist and
     * then starts any pending playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.get(); the result is cast to
            // AudioService and may be null, which is why the later steps check it again.
            Radio205710.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio205710.this.serviceBound = true;
            hasTimeDisplay();
            Radio205710.this.updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time display, as it
            // would after a Paused broadcast.
            if (Radio205710.this.audioService != null && Radio205710.this.isPlayingThisPlaylist() && Radio205710.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio205710.this.startBlinking();
            }
            // Playlist handshake. If the service holds a non-empty list that isSamePlaylist
            // reports as this one, the screen adopts the service's instance, so both share one
            // current index and state.
            if (Radio205710.this.playlist != null && Radio205710.this.audioService != null) {
                Playlist activeList = Radio205710.this.audioService.getPlaylist();
                if (activeList != null && activeList.size() != 0) {
                    if (Radio205710.this.playlist.isSamePlaylist(activeList)) {
                        // From here on, the adapter and the service work on the same Playlist
                        // object.
                        Radio205710.this.playlist = activeList;
                        Radio205710.this.audioService.playerType = 3;
                        // isCachingEnabled returns false, so auto-play is switched off.
                        Radio205710.this.audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio205710.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    // With an empty or missing service playlist, this screen's list is handed
                    // over. A non-empty, different service list is left alone and nothing here
                    // plays.
                    Radio205710.this.audioService.setPlaylist(Radio205710.this.playlist);
                    Radio205710.this.audioService.playerType = 3;
                    Radio205710.this.audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // A launch request for a specific track wins. The return skips the
                // startPlaybackPending branch, which is only cleared so it cannot fire later.
                if (Radio205710.this.autoPlayTrack >= 0) {
                    Radio205710.this.playTrack(Radio205710.this.autoPlayTrack);
                    Radio205710.this.autoPlayTrack = -1;
                    Radio205710.this.startPlaybackPending = false;
                    return;
                }
                if (Radio205710.this.startPlaybackPending) {
                    Radio205710.this.playTrack(0);
                    Radio205710.this.startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio205710.this.serviceBound = false;
        }
    };
    /**
     * On connection, selects the cache file "audio_cache.dat" and merges "Radio205710_cache.dat"
     * into it. On disconnection, clears cacheHelper as well as the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio205710.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio205710.this.cacheServiceBound = true;
            Radio205710.this.audioCacheService.selectCache("audio_cache.dat");
            Radio205710.this.audioCacheService.mergeCache("Radio205710_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio205710.this.cacheServiceBound = false;
            Radio205710.this.cacheHelper = null;
            isCachingEnabled();
        }
    };
    // Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio205710.this.timeCurrentView != null) {
                // INVISIBLE keeps the view's space, so the controls do not shift while blinking.
                Radio205710.this.timeCurrentView.setVisibility(Radio205710.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so successive ticks alternate between
                // shown and hidden.
                Radio205710.this.blinkVisible = !Radio205710.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position display once and reschedules itself every 1000 ms only while the
     * service reports playing. Pausing or stopping therefore ends the loop without removing the
     * callback. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (Radio205710.this.audioService != null) {
                // With a seek bar the tick is posted on it; without one, on the time view. Either
                // view's message queue carries the next tick.
                if (Radio205710.this.seekBar != null) {
                    pos = Radio205710.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio205710.this.seekBar.setProgress(pos);
                        Radio205710.this.setTimeText(formatTime(pos));
                    } else {
                        Radio205710.this.seekBar.setProgress(pos);
                        Radio205710.this.setTimeText("0:00");
                    }
                    if (Radio205710.this.audioService.isPlaying()) {
                        Radio205710.this.seekBar.postDelayed(Radio205710.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                pos = Radio205710.this.audioService.getPosition();
                if (pos != -1) {
                    Radio205710.this.setTimeText(formatTime(pos));
                } else {
                    Radio205710.this.setTimeText("0:00");
                }
                if (Radio205710.this.audioService.isPlaying()) {
                    Radio205710.this.timeCurrentView.postDelayed(Radio205710.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Negative indexes are ignored. Otherwise the track plays and a "Radio"/"Play" analytics event
     * is logged.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio205710");
    }

    /**
     * Builds the share and status text. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". A remote item then appends a space and its URI. Without a
     * title the URI alone is used, and with neither the text is empty. The result is always
     * wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text = name;
                // The parentheses appear only when at least one detail is non-empty, and commas go
                // only between the details present. Example: album "Live" and year "2001" give "
                // (Live, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = text + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + uri;
                }
                nowPlayingText = text;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio205710_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles the play, pause, stop, prev, next, shuffle and repeat controls. Views with other ids
     * and a null view are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over this screen's playlist first, so the service plays this list
                    // even if it held another. The track index is the playlist's current index, or
                    // 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio205710");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the service moves the track. Otherwise only
                // the local cursor moves and the list is redrawn so the highlighted row follows
                // it; with no playlist, a toast is shown.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored order (getPlaylistOrder), not the playlist field, so
                // it follows the last saved choice.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF. Each press moves one step round the cycle OFF,
                // ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * The item id carries the track index (onCreateItemContextMenu passes the index as the item
     * id) and the group id selects the action. Ids of -1 and unknown groups go to super; every
     * other path returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String title;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 is track info; it skips this whole switch and goes to the progress-dialog path
        // at the end.
        if (groupId != 6) {
            Intent serviceIntent = null;
            boolean changed = false;
            switch (groupId) {
                case 1:
                    if (this.canSetRingtone) {
                        // On API 23 and later, writing system sounds needs the write-settings
                        // grant, so the rationale dialog comes first. Its positive button opens
                        // the system settings page, and onActivityResult resumes the choice.
                        if (!canWriteSettings()) {
                            showWriteSettingsRationale(1, index);
                            break;
                        } else {
                            setSoundWithPermission(1, index);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (!canWriteSettings()) {
                            showWriteSettingsRationale(2, index);
                            break;
                        } else {
                            setSoundWithPermission(2, index);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (!canWriteSettings()) {
                            showWriteSettingsRationale(3, index);
                            break;
                        } else {
                            setSoundWithPermission(3, index);
                            break;
                        }
                    }
                    break;
                case 4:
                    // Share builds the text from the chosen row. If that text is empty, it falls
                    // back to "listening to" plus the app name.
                    if (this.canShare) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                title = shareText.length() == 0 ? getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.appNameResId)}) : shareText;
                                serviceIntent = new Intent(Intent.ACTION_SEND);
                                serviceIntent.setType("text/plain");
                                serviceIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (serviceIntent != null) {
                            startActivity(serviceIntent);
                            break;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                // Download-then-play, only for downloadable items that are not
                                // live streams. The PLAY intent is wrapped in a PendingIntent, so
                                // the cache service can start playback when the download ends,
                                // whether or not this screen still exists.
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // A fresh request code from IdGenerator keeps getService from
                                    // handing back an earlier PendingIntent for the same action.
                                    // With flags 0, an earlier one would keep its old extras.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String trackTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio205710_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Radio205710_PlaylistManager.createLoadIntent(this, "Radio205710_playlist.json");
                                    // A second PendingIntent lets the audio service reload the
                                    // saved playlist file, in case the manager no longer holds
                                    // this list when playback starts.
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        // When bound, the download is a direct call with the
                                        // autoplay intent; otherwise the same data goes to
                                        // AudioCacheService as a DOWNLOAD intent.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio205710");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Plain download without autoplay, with the same downloadable and
                            // non-live check, by direct call or by intent depending on the
                            // binding.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService == null) {
                                        serviceIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    } else {
                                        this.audioCacheService.startDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound cache service; without it, nothing
                            // happens.
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        // Groups 14 and 15 both play the row, exactly as a row click does.
                        case 15:
                            playTrack(index);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio205710");
                            break;
                        case 16:
                            // Pause acts only when the row is the service's current track of this
                            // same playlist, so pausing another row has no effect. Auto-play is
                            // switched off first.
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 18:
                            // Stops playback when the row is the current track and resets the
                            // row's cache status code to 0 either way. The list is redrawn only if
                            // something changed.
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setStatusCode(this.playlist.getUri(index), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setStatusCode(this.playlist.getUri(index), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Deletes the cached file of the row, by direct call when bound or by
                            // DELETE intent otherwise.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    if (this.audioCacheService == null) {
                                        serviceIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                        startService(serviceIntent);
                                    } else {
                                        this.audioCacheService.delete(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else if (this.playlist != null) {
            // Track info: the item is kept in pendingItem, and showDialog(3) triggers
            // onPrepareDialog, which starts the fetch.
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                this.pendingItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, then gets the playlist. It starts a
     * manager load, builds the list from resources, or waits for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio205710_activity_title);
        // The stub is inflated first because play, pause and stop live in the inflated layout. An
        // inflated id of NO_ID leaves the inflated root's own id in place, and GONE hides
        // the stub if inflation gave nothing.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(View.NO_ID);
            View controlsView = music_controls.inflate();
            if (controlsView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }
        // Each button field is looked up only if still null, and wired only if found, so layouts
        // without that button still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppTheme.getThemeId(this);
        }
        boolean restoredShowingTrackInfo;
        // A saved pendingItem means a fetch was running before recreation. It counts as showing
        // track info, which changes the playlist max age below.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // A load already running in the manager is not started again; the screen waits for its
        // broadcast.
        if (!Radio205710_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio205710_track_types, R.array.Radio205710_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, given as the maximum age of the saved playlist file.
                // While the info dialog is involved, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the four resource arrays, with the
                // stored order and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);
                expand.path = "Radio205710/radio_playlist_34";
                Playlist.PlaylistExpander withTracks = expand.addTracks(this, R.array.Radio205710_track_files, R.array.Radio205710_track_titles, R.array.Radio205710_track_descriptions, R.array.Radio205710_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            // On recreation the flags came from the bundle. Only a fresh start recomputes them,
            // and a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio205710_track_types, R.array.Radio205710_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio205710_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the display's rotation at creation time.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            this.lastRotation = disp.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Group ids here must match onContextItemSelected. Track info is offered only for a real item,
     * and the ringtone item only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The refresh item stays only while a refresh action is needed. A refresh started before the
     * menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share action is always shown in the bar with its icon; otherwise
        // the item is removed.
        if (this.showShareOption) {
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
        // The refresh item reference is kept only while refresh is needed, so showRefreshAction
        // and hideRefreshAction have an item to expand or collapse.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) interrupts the info task. The pending item and service reference are dropped so
     * nothing holds them after the activity ends.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items, and otherwise lets super handle them. The shuffle items
     * leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListScroll can return
                // to it once the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio205710");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the URI when the current item is remote. Without a service track, the playlist's
                // current item is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.appNameResId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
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
        // Saves the list scroll, player state and current track each time the screen leaves the
        // foreground.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expanded status expands again, and a saved status reloads the file
        // with the one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Radio205710_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set; onCreate reads it back as null otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the dialog shows and has a scroll view; otherwise
        // the key is absent and onCreate reads 0.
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

    /**
     * Binding uses BIND_AUTO_CREATE. bindPending keeps a second bind from starting while
     * the first is in flight. The receivers use the local broadcast manager, so only broadcasts
     * from inside the app arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is re-read on every start, in case it was changed on another screen.
        this.playerPreference = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so every start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once when the service is already bound from an earlier start.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving it.
        if (this.playlistExpandable && !Radio205710_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek-bar views are dropped, so the next use looks them up again;
        // updatePlaybackUi then sets the title afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the pending start flag.
        hideRefreshAction();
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means no color was found, so the controls keep their background. The
        // theme color is applied either way.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // A color of -1 means: derive the control color from the toolbar theme.
    private void applyToolbarTheme(int color) {
        // If the toolbar theme attribute resolves to 0, themeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // The accent color defaults to themeColor and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        this.themeAccentColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        // SRC_IN keeps each icon's shape and replaces its color with themeColor.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.themeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Managed dialogs: id 2 shows the track info, id 3 shows progress while it is fetched. The
     * info dialog's OK and cancel both clear showingTrackInfo, so a later recreation does not show
     * it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio205710.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio205710.this.showingTrackInfo = false;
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
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (Radio205710.this.trackInfoTask != null) {
                            Radio205710.this.trackInfoTask.cancel(true);
                            Radio205710.this.trackInfoTask = null;
                            Radio205710.this.pendingItem = null;
                            Radio205710.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) is hidden with its
            // heading and line when its text is null or empty, and shown otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or null title is replaced by the track_has_no_title text, so the title
                // line always shows something.
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                String artist = this.trackInfoArtist;
                if (artist == null || artist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                String album = this.trackInfoAlbum;
                if (album == null || album.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(album);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                String year = this.trackInfoYear;
                if (year == null || year.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(year);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = this.trackInfoShoutcast;
                if (shoutcast == null || shoutcast.length() <= 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(shoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                String description = this.trackInfoDescription;
                if (description == null || description.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(description);
                        descTextView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted Runnable, because the ScrollView has
                        // no height to scroll within until layout has run.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Radio205710.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Each time dialog 3 is shown, a fetch starts for pendingItem. A live stream runs
            // StreamInfoTask unless its URI equals lastBadHtml, in which case empty metadata is
            // shown at once.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                Radio205710.this.showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // For files, the tag title from the callback is not passed on; fillTrackInfo uses
                // item.title, and only album, artist and year come from the tags.
                TrackInfoTask.Listener resultHandler = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        Radio205710.this.showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
                    }
                };
                // Assets open through the AssetManager. A non-empty playlist folder is prefixed,
                // e.g. folder "radio" and URI "a.mp3" give "radio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(resultHandler);
                    this.trackInfoTask = task;
                    try {
                        String assetPath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio205710.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read from its URI by LocalInfoTask.
                LocalInfoTask task = new LocalInfoTask(resultHandler);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item (e.g. after a cancel), the progress dialog is removed on the
            // next handler turn.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio205710.this.removeDialog(3);
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null URI never counts as new; any other URI counts as new unless it equals
        // lastBadHtml.
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stream variant: album, artist and year are empty strings, so those sections are hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * Called from a task's result callback. The UI work is posted to the handler, which was
     * created on the activity's thread, so the dialogs are changed there. The progress dialog is
     * removed before the info dialog is shown, and the scroll is reset so new info starts at the
     * top. A file's tags give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
        // The task and item are cleared at once, so a cancel arriving before the posted Runnable
        // finds nothing to cancel.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio205710.this.removeDialog(3);
                    Radio205710.this.fillTrackInfo(item, metadata, album, artist, year);
                    Radio205710.this.trackInfoScrollY = 0;
                    Radio205710.this.showingTrackInfo = true;
                    Radio205710.this.showDialog(2);
                    Radio205710.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * StreamMetadata.empty() is compared by identity, as a sentinel. Artist, album and year are
     * blank for a stream, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata, String album, String artist, String year) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune". An empty song title leaves just "Station".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // A status other than 0 reads as online. The listener counts and bitrate follow, one
            // per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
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

    /**
     * Sets the mode on the service and on this playlist, then stores its name under "REPEAT_MODE".
     * commit writes synchronously, and getDefaultRepeatMode reads the name back when a playlist
     * loads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service's playlist may be a different object from this screen's, so both get the new
     * order. The name is stored under "PLAYLIST_MODE", which getPlaylistOrder reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist activeList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (activeList != null) {
            activeList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Records the choice, then starts SetRingtoneService directly if storage permission is held.
     * Otherwise it shows a rationale or requests the permission with the type as request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        // Without the permission, either a rationale is shown first or the request is made
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission. The negative button and any
                        // other outcome drop the pending choice.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio205710.this.pendingRingtoneType = -1;
                                Radio205710.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio205710.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio205710.this.pendingRingtoneType);
                                return;
                            default:
                                Radio205710.this.pendingRingtoneType = -1;
                                Radio205710.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio205710.this.pendingRingtoneType = -1;
                        Radio205710.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu types map to service types: 1 ringtone becomes 1, 2 notification becomes 2, 3 alarm
        // becomes 4. The pending choice is then cleared.
        switch (type) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; its which argument tells them apart.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types. An empty grantResults array, as in an
        // interrupted request, starts nothing, and the pending choice is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Keeps the choice, then explains why the write-settings grant is needed. Only the positive
     * button opens the system page, with request code 50; every other outcome clears the choice.
     */
    private void showWriteSettingsRationale(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio205710.this.pendingRingtoneType = -1;
                        Radio205710.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings page is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        Radio205710.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio205710.this.pendingRingtoneType = -1;
                        Radio205710.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio205710.this.pendingRingtoneType = -1;
                Radio205710.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing. The single Toast is created lazily with empty text and
     * then given the real message.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings page. If the grant now holds,
        // setSoundWithPermission resumes and may still ask for storage permission; otherwise the
        // choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index and item, not a live
     * stream, and a phone for ringtones (type 1). Each failure shows its own toast; only when all
     * pass are the item, folder and type sent to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Takes service types (1, 2, 4), not menu types; 3 and any other value throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Remembers the text for saving and writes it into the title view. The view is looked up again
     * whenever the cached reference was dropped.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index first, so the highlighted row moves even if nothing can
     * play. Playback starts only when the adapter has an item at that index and the service is
     * connected.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title again from the
            // service's now-playing text.
            this.trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected refreshes the UI.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and that file exists in
        // the cache directory.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's list is not equal to this screen's, the current track must be
                // carried over; a list that isSamePlaylist rejects as this one is left alone, and
                // the method returns without handing over.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 4 playing item X. If the service list's
                    // entry 4 is still X, index 4 is kept; otherwise X is searched in the new
                    // list, first by item and then by URI, say found at 2, and 2 is used.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = this.audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceCurrent);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state, so the adapter shows the real
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping restores VISIBLE, so the time is not left hidden mid-blink.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay(isCachingEnabled()) call passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // A missing value gives OFF; a stored name that matches no RepeatMode makes valueOf throw.
        String storedRepeat = getPrefs().getString("REPEAT_MODE", null);
        return storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio205710.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, since valueOf is applied to it
                // directly.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (Radio205710.this.audioService != null) {
                            // Preparing shows the new title and the pause button, stops any
                            // blinking and resets the time to "0:00".
                            Radio205710.this.setTrackTitle(Radio205710.this.audioService.getNowPlayingText());
                        }
                        Radio205710.this.updatePlayPauseButtons(true);
                        Radio205710.this.stopBlinking();
                        if (Radio205710.this.seekBar != null) {
                            Radio205710.this.seekBar.setProgress(0);
                        }
                        Radio205710.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio205710.this.resetProgress();
                        Radio205710.this.updatePlayPauseButtons(false);
                        Radio205710.this.stopBlinking();
                        // On Stopped the title is blanked unless it is the no_track placeholder.
                        if (Radio205710.this.statusText != null && !Radio205710.this.statusText.equals(Radio205710.this.getString(R.string.no_track))) {
                            Radio205710.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        // Playing: updatePlaybackUi posts the progress loop, which then runs
                        // itself until playback ends.
                        Radio205710.this.updatePlaybackUi();
                        Radio205710.this.updatePlayPauseButtons(true);
                        Radio205710.this.stopBlinking();
                        break;
                    case Paused:
                        Radio205710.this.updatePlayPauseButtons(false);
                        Radio205710.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // After every state change the list is redrawn, so rows show the new state.
                RecyclerView.Adapter adapter = Radio205710.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The reported position goes to the seek bar if there is one and always to the
                // time text; a missing extra reads as 0.
                if (Radio205710.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    Radio205710.this.seekBar.setProgress(seekPos);
                    Radio205710.this.setTimeText(formatTime(seekPos));
                    return;
                }
                hasTimeDisplay();
                int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                Radio205710.this.setTimeText(formatTime(seekPos));
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title is a real
                // title, the title is blanked instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = Radio205710.this.getString(R.string.no_track);
                } else if (Radio205710.this.audioService != null && Radio205710.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio205710.this.statusText != null && !Radio205710.this.statusText.equals(Radio205710.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio205710.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED causes no UI change here; ERROR shows its message, when present, in
            // the title line.
            if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio205710.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies. Loaded and expanded lists replace this screen's
     * playlist, get the stored repeat and shuffle modes, and are synced with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check uses the old playlist, before replacement. The new list goes to the
                // service only when the service has no list or the same list; with no service, or
                // one playing another list, it is left alone.
                boolean startNewPlaylist = true;
                if (Radio205710.this.audioService == null
                        || Radio205710.this.audioService.getPlaylist() != null && !Radio205710.this.audioService.getPlaylist().isSamePlaylist(Radio205710.this.playlist)) {
                    startNewPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Radio205710.this.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio205710.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio205710_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio205710.this.playlist = loadedPlaylist;
                    Radio205710.this.playlist.repeatMode = repeatMode;
                    Radio205710.this.playlist.shuffleMode = shuffleMode;
                    Radio205710.this.syncServicePlaylist(Radio205710.this.playlist);
                    Radio205710.this.refreshList();
                    // A loaded list is written back at once, so the saved file matches the modes
                    // just applied.
                    Radio205710.this.savePlaylist();
                    if (startNewPlaylist) {
                        Radio205710.this.audioService.setPlaylist(Radio205710.this.playlist);
                        Radio205710.this.audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    Radio205710.this.updatePlaybackUi();
                    if (Radio205710.this.audioService != null && Radio205710.this.isPlayingThisPlaylist()
                            && Radio205710.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio205710.this.startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file was not loaded, the list is rebuilt from resources through the
                // manager.
                Radio205710.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startNewPlaylist = true;
                if (Radio205710.this.audioService == null
                        || Radio205710.this.audioService.getPlaylist() != null && !Radio205710.this.audioService.getPlaylist().isSamePlaylist(Radio205710.this.playlist)) {
                    startNewPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Radio205710.this.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio205710.this.getPlaylistOrder();
                Playlist expandedPlaylist = Radio205710_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio205710.this.playlist = expandedPlaylist;
                    Radio205710.this.playlist.repeatMode = repeatMode;
                    Radio205710.this.playlist.shuffleMode = shuffleMode;
                    Radio205710.this.syncServicePlaylist(Radio205710.this.playlist);
                    // No save here: expandPlaylist asked the manager to save after expanding. The
                    // progress is hidden whether or not a list arrived.
                    Radio205710.this.refreshList();
                    if (startNewPlaylist) {
                        Radio205710.this.audioService.setPlaylist(Radio205710.this.playlist);
                        Radio205710.this.audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                Radio205710.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts carry a PlaylistStatus name; PLAYLIST_SAVED needs no UI change.
                String statusString = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status string that names no PlaylistStatus. Only
                    // ERROR_EXPANDING changes the UI.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio205710.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's static current playlist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.action.SAVE", null, this, Radio205710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205710_playlist.json");
        Radio205710_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist (path, AUTOMATIC source, stored order, repeat OFF).
     * It passes the four resource-array ids so the manager can fill it, save it under the same
     * file name, and broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio205710_PlaylistManager.class);
        Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);
        expand.path = "Radio205710/radio_playlist_34";
        expand.source = Playlist.PlaylistSource.AUTOMATIC;
        expand.shuffleMode = getPlaylistOrder();
        expand.repeatMode = Playlist.RepeatMode.OFF;
        expand.ownerClassName = getClass().getName();
        Radio205710_PlaylistManager.setCurrentPlaylist(expand.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio205710_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio205710_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205710_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio205710_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205710_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio205710 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage and network state are read once per run and used for every item.
                boolean storageAvailable = isExternalStorageMounted();
                boolean networkAvailable = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // If the service plays another playlist, nowPlayingItem is AudioItem.empty()
                    // instead of the service's current item.
                    boolean isInPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isInPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cached = this.activity.audioCacheService.getItem(url);
                                // An item marked on the device whose file is missing, or whose
                                // storage is unmounted, is marked off the device. A DOWNLOADED
                                // item not yet marked is marked on if its file exists, or reset to
                                // NONE if not.
                                if (cached.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cached.fileName))) {
                                        this.activity.audioCacheService.setOnDevice(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.audioCacheService.setOnDevice(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // With a network, QUEUED items restart their download if
                                // downloadable and not live. A PLAYING or STREAMING state left on
                                // any item other than the one now playing becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isInPlaylist || !isNowPlaying)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state mirrors the service: STREAMING,
                            // PLAYING or PAUSED. Any other service state skips the item, so
                            // changed is not set for it.
                            if (isInPlaylist && isNowPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-presence rules run. An item that is
                    // unchanged continues, so changed is set only when a status was written.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cached = this.activity.audioCacheService.getItem(url);
                                if (cached.cached) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setOnDevice(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cached.fileName)) {
                                        this.activity.audioCacheService.setOnDevice(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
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
            // The list is redrawn only when a status changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
     * saved scroll position. After that it starts a pending auto-play or first track if the
     * service allows.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio205710));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, so
                // ongoing playback is never cut off. The request is consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * Repeat and shuffle choices are kept in this named file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // The stored preference wins. Without one, the order comes from this playlist, then the
        // service, then SEQUENTIAL; an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences, not the shared file from getPrefs; a missing
        // "listIndex" scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * When no row is fully visible, the position is NO_POSITION and 0 is stored. The player state
     * and current track are saved with it.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The state is stored by enum name, next to the current index (-1 if
                        // none).
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager decides from maxAge whether the saved file is still usable and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.action.LOAD", null, this, Radio205710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205710_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTimeText(String time) {
        // The time view is looked up lazily and the text is dropped if the layout has none.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    // Without a menu item yet, the progress is shown once the menu is created.
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        // The flag is cleared even without an item, so a later menu creation will not start
        // progress.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the bound service holds this same playlist, whatever its playback state.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Only acts for this playlist. The title is set only when the cached view was dropped, so
        // a title already shown is not overwritten. The progress loop starts while playing, and
        // the buttons follow the playing state.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Pause shows only when playing and on this playlist; exactly one of play or pause is
        // visible.
        if (!playing || !isPlayingThisPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
