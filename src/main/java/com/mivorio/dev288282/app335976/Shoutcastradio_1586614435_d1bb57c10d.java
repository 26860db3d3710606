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
 * Serves as the click listener for the play, pause and stop buttons and as the adapter's
 * track-click and context-menu callback, so both the control bar and the list rows lead into
 * playTrack and onContextItemSelected.
 */
public class Shoutcastradio_1586614435_d1bb57c10d extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so it is shared by every instance; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when the swatch colour is not -1, and used there as the
     * background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * The last text given to setTrackTitle. It is saved under "StatusText" and restored in
     * onCreate, and it is compared with the no_track string to decide whether a stop or a
     * now-playing change should blank the title.
     */
    private String statusText;
    /**
     * Set by playerConnection and cleared in onDestroy. Button clicks, menu actions and broadcasts
     * can arrive before the binding completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true by cacheConnection on connect and false on disconnect.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending explicit
     * intents to AudioCacheService through startService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background reconciliation does not outlive the visible
     * screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated in onCreateDialog(2) and searched again by onPrepareDialog and onSaveInstanceState
     * for the text fields and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the scroll view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the contents of dialog 2 and are saved to the bundle one by one.
     * A null or empty value hides that section's heading, divider line and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a reason to force a fresh
     * playlist load.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch failed, so isNewHtml can skip
     * refetching it. It is volatile so that a write made from any thread is seen by the
     * main-thread reads.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track arrays. When true, the playlist comes from the
     * manager's JSON file, is saved in onStop and is reloaded in onRestart; when false, it is
     * built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 if nothing else
     * of this playlist is playing. Both paths reset it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; startRefreshAnimation defers
     * through progressStartPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later. It is kept across recreation in the bundle.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set when the
     * playlist is expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be on screen. The OK button and cancel clear it.
     * A saved true value makes onCreate request the playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It is replaced on load and expand, and onServiceConnected
     * may swap in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache pendingLoader;
    /**
     * The seekBar and the text and button fields are looked up lazily with findViewById. seekBar
     * and trackTitleView are nulled in onStop so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and sharing passes it to
     * AppTheme.getAppName.
     */
    int themeId = -1;
    /**
     * 1 = ringtone, 2 = notification, 3 = alarm, -1 = nothing pending. The same value is used as
     * the permission request code, which onRequestPermissionsResult maps back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting for a permission; -1 when none.
     */
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast is created once and reused; showToast replaces its text before each show.
     */
    private Toast statusToast = null;
    /**
     * Starting value for both accent colours until applyThemeColors replaces them.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    /**
     * serviceBound is set by the connection callback. bindPending stops onStart and playTrack from
     * binding a second time while a bind is still on its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These three flags gate both the context menu entries added in onCreateItemContextMenu and
     * the handlers for groups 1 to 3. They start false and are not changed anywhere in this class.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share row entry (group 4); shareInMenu decides whether the share item
     * stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped on each blinker tick to alternate the time label's visibility.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on that looper. Task listeners
     * post through it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either by onServiceConnected or by refreshAdapter, whichever finds both a playlist and a
     * service first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Adopts the bound service, reconciles its playlist with the activity's, then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so the activity calls the
            // service's methods directly instead of going through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused track of this playlist makes the time label blink as soon as the screen
            // reconnects.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that matches, the activity adopts the
                // service's instance so both share the current index and state. If the service has
                // no tracks, it is given the activity's playlist. A different non-empty service
                // playlist is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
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

                // A pending auto-play index takes precedence. The return skips the refresh branch
                // below and clears that flag as well, so at most one track is started.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                    return;
                }

                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file and merges this activity's own cache file into
     * it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1586614435_d1bb57c10d_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // titleVisible starts false, so the first tick hides the label and sets the flag to true;
        // the next tick shows it again, and so on until stopBlinking restores it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the bar and the time label from the service's position. It reschedules itself
     * every 1000 ms only while the service reports playing, so pausing or stopping ends the loop
     * without being cancelled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service reports -1 when it has no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the branch without a seek bar from scheduling a second
                    // copy of this runnable.
                    return;
                }

                // Without a seek bar only the time label is updated, and the next tick is posted
                // on that label.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item then gets " " plus its URI appended. With no
     * title, the URI alone is used. The text is wrapped in the listening_to string, and a null
     * item yields that string with empty text.
     */
    private String buildListeningText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String info = item.uri;
                if (info != null && info.length() > 0) {
                    trackText = item.uri;
                }
            } else {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parenthesis appears only if at least one of artist, album or year is
                // non-empty; the commas join only the parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";
                    if (hasArtist) {
                        trackText += item.artist;
                        if (hasAlbum) {
                            trackText += ", " + item.album;
                        }
                        if (hasYear) {
                            trackText += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        trackText += item.album;
                        if (hasYear) {
                            trackText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackText += item.year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                // The URI is appended only in the titled branch, because the untitled branch
                // already uses the URI as the whole text.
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
     * Records the pending type and position first, because the rationale dialog and the permission
     * callback read them back later. If the storage write permission is already granted, it sets
     * the sound at once; otherwise it asks for the permission and returns.
     */
    private void setSoundWithPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        int permissionMode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionMode != PackageManager.PERMISSION_GRANTED) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When Android says a rationale should be shown, the explanation dialog comes first,
            // and only its OK button issues the permission request.
            if (rationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Any answer other than the positive button drops the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type, 1 to 3, becomes the request code that
                            // onRequestPermissionsResult switches on.
                            ActivityCompat.requestPermissions(Shoutcastradio_1586614435_d1bb57c10d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                            return;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                            return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // No rationale is needed, so the request is made directly, with the ringtone type as
            // its request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Maps the menu group type to a RingtoneManager constant, for example 2 to
        // TYPE_NOTIFICATION. Any other value sets nothing.
        switch (ringtoneType) {
        case 1:
            setItemAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setItemAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setItemAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after the direct path so a later permission or settings result finds nothing
        // pending.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is
     * passed on unchanged as MAX_AGE_MILLISECS.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586614435_d1bb57c10d_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and the pending item at once, so a state save from now on does not request a
     * new fetch. The dialog work is posted through mainHandler, which removes progress dialog 3,
     * fills the fields and shows dialog 2 with the scroll reset.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects. It then stores the mode name under PLAYLIST_MODE, which getShuffleMode
     * reads before anything else. An empty or null toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * Same pattern as setShuffleMode: the service, through setRepeatMode, and the local playlist
     * are both updated, and the name stored under REPEAT_MODE becomes the value getRepeatMode
     * returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * Turns an item and its stream metadata into the dialog strings. The comparison with
     * StreamMetadata.empty() is by reference, and the failure paths pass exactly that value, so
     * they get only the item's title and description. Artist, album and year are always blanked
     * here, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata streamMetadata) {
        String shoutcastInfo;

        if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
            String lineSep = System.getProperty("line.separator");

            if (streamMetadata.getSongTitle().length() > 0) {
                // A non-empty song title is placed under the station title after a blank line, for
                // example "Station", "", "Current song".
                trackInfoTitle = item.title + lineSep + lineSep + streamMetadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak, maximum and bitrate.
            shoutcastInfo = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + lineSep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + lineSep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + lineSep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code. Back or a
     * touch outside reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playing and
     * the service holds this playlist; in every other case Play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean vis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (vis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (vis) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file inside the cache service's directory.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null URI other than the last failed stream. Null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes the pending sound request
     * from there. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settings.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                    startActivityForResult(settings, 50);
                    return;
                default:
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist is given. A service with
        // no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's previous playlist, no index needs
                // transferring. Otherwise the new list must describe the same playlist, or the
                // service is left alone.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by identity and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the row indicators of the new list match what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    /**
     * A colour of -1 means: derive it from the toolbar theme's text colour. If the theme attribute
     * does not resolve, the previous accentColor is kept. The dark variant is then derived from
     * the theme's secondary colour. The play, pause and stop icons are tinted and the title and
     * time text are coloured with accentColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeAttribute != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttribute));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        accentColorDark = accentColor;
        int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeAttribute != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttribute), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony when the type is a ringtone. Each failure shows a long toast and
     * stops. If all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio; notification and alarm sounds are still
                    // allowed without one.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time label once and caches it; a missing view is skipped silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index before handing the list to the service, so the service and
     * the rows agree on the chosen track. Playback starts only if the adapter has an item at that
     * position and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play intent carries the index explicitly, alongside the playlist just handed
            // over.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again for the new track.
            trackTitleView = null;
            // Defensive path: binding with the play intent also fires the connection callback,
            // which refreshes the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The stored preference wins, then the playlist's own mode, then OFF. valueOf throws if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (stored != null) {
            return Playlist.RepeatMode.valueOf(stored);
        }
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Label used in the storage and live-stream toasts. Only the three RingtoneManager types are
     * accepted; any other value throws.
     */
    private String soundTypeLabel(int soundType) {
        int resourceId;
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resourceId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String event = "Radio".toLowerCase();
        event += "_event";
        return event;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result to the JSON file. An empty expander playlist with this screen's path, current
     * shuffle mode, repeat OFF and owner class is handed over first through the static
     * setPlaylist. PlaylistManagerReceiver stops the refresh animation on PLAYLIST_EXPANDED or on
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1586614435_d1bb57c10d/radio_playlist_60";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586614435_d1bb57c10d_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586614435_d1bb57c10d_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586614435_d1bb57c10d_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586614435_d1bb57c10d_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586614435_d1bb57c10d_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. A pending auto-play index or refresh starts only if the service is
     * stopped, or paused on another playlist, so a paused track of this playlist is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1586614435_d1bb57c10d));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            boolean isPlayingThisPlaylist;

            // The auto-play index is consumed whether or not the track was started.
            if (autoPlayTrackIndex >= 0) {
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With neither an index nor a refresh pending, it returns early and leaves the
                // flag as it was.
                if (!pendingPlaylistRefresh) {
                    return;
                }
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * A named preferences file, readable by anything that uses the same name. getPreferences,
     * used for the scroll position, belongs to this activity alone.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the stored PLAYLIST_MODE, the playlist's mode, the service's mode, and
     * finally SEQUENTIAL. valueOf throws on a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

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
     * Reads the "listIndex" saved by saveScrollPosition from this activity's own preferences and
     * scrolls there; without a stored value it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and, when a playlist exists, the name of its playback
     * state and its current index. refreshAdapter restores the row after a recreate or a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible; it is stored as 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Also forces the time label visible, because the blinker may have stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both are present and the service's playlist describes the same playlist as
     * this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and removed states count as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view, which serves as the progress indicator. Before the
     * menu exists it records the request in progressStartPending instead.
     */
    private void startRefreshAnimation() {
        boolean startPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        } else {
            startPending = true;
        }
        progressStartPending = startPending;
    }

    /**
     * Also clears the pending flag, so a menu rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Starts the paused-state blinking of the time label through titleBlinker.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is refreshed from the service
     * only when trackTitleView has been dropped (after playTrack or onStop). The progress loop is
     * started only while the service is playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the static setPlaylist before the SAVE intent is sent,
     * so the manager finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586614435_d1bb57c10d_playlist.json");
        Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Posts removal of the progress dialog and a long error toast through mainHandler.
     */
    private void postTrackInfoError() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    Toast.makeText(Shoutcastradio_1586614435_d1bb57c10d.this,
                            getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Negative positions, such as the value a row reports when it is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614435_d1bb57c10d");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586614435_d1bb57c10d_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. If the grant was
        // given and both pending values are still set, the sound request is retried; otherwise
        // they are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1)) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and asks it to play the current index with player
     * type 3. Previous and next go through the service when it holds this playlist; otherwise they
     * move the local index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is told to play index 0.
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614435_d1bb57c10d");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The cycle starts from the stored mode, so repeated taps go OFF, ONE_TRACK,
                // ALL_TRACKS, OFF even across restarts.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * The group id selects the action and the item id is the playlist position set in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent playIntent;

            switch (groupId) {
            // Groups 1 to 3 go straight to setSoundWithPermission when write-settings access is
            // present; otherwise they first route through the system settings screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    int errorString;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);

                            // Fallback sentence built from the application's name when the item
                            // text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorString = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorString = R.string.error_no_playlist;
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog(3) then starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a non-live, downloadable track and plays it afterwards. The play
            // PendingIntent carries the index, player type, playlist id, the manager's action
            // prefix, the title, and a pending load intent so the service can reload the playlist
            // itself. Each PendingIntent gets a fresh IdGenerator request code, so it is not
            // merged with an earlier one for the same component.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1586614435_d1bb57c10d_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service downloads directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614435_d1bb57c10d");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, through the bound service or, failing that, a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            playIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(playIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, but only while the cache service is bound.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614435_d1bb57c10d");
                break;
            // Groups 16 and 17 pause or stop the service, but only when the row is the current
            // track of the playlist the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            // Group 18 stops playback if the row is the playing track, then resets its cache
            // status to NONE when the cache service is bound. The rows are redrawn only if
            // something was done.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistChanged = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound service or, failing that, a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            playIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            startService(playIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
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
     * Order: toolbar, control bar, button listeners, list, theme, restored state, launch extras,
     * then the playlist. When the manager is idle, an expandable playlist is requested from the
     * file and a plain one is built from the resource arrays and shown at once. When the manager
     * is busy, only the flags are set and the animation resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1586614435_d1bb57c10d_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by the radio_controls layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // Hides the stub if inflation returned nothing.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }
        boolean loadForced;
        // loadForced becomes true when a track info dialog was showing or a fetch was pending,
        // which makes the load below use a maximum age of 0.
        if (savedInstanceState != null) {
            loadForced = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadForced;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                loadForced = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadForced = false;
        }
        Intent intent = getIntent();
        // Only a fresh launch reads "AutoPlayTrack", so a rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // Skips starting a second load or expansion while the manager is already running one.
        if (!Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586614435_d1bb57c10d_track_types,
                    R.array.Shoutcastradio_1586614435_d1bb57c10d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a plain launch passes 86400000 ms (one day); a restore with the info
                // dialog open passes 0.
                startPlaylistLoad(!showingTrackInfo && !loadForced ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and displayed immediately, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1586614435_d1bb57c10d/radio_playlist_60";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Shoutcastradio_1586614435_d1bb57c10d_track_files,
                        R.array.Shoutcastradio_1586614435_d1bb57c10d_track_titles,
                        R.array.Shoutcastradio_1586614435_d1bb57c10d_track_descriptions,
                        R.array.Shoutcastradio_1586614435_d1bb57c10d_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after a recreate they already came
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586614435_d1bb57c10d_track_types,
                        R.array.Shoutcastradio_1586614435_d1bb57c10d_track_files);
            }
            if (Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the ad banner into the contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the inflated track info view; OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch. Callers use
     * removeDialog(3) rather than dismiss, so dialog 3 is built afresh each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Nothing is cleared if no task has been started yet.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share item to the action bar, or removes it when sharing from the menu is off. The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation is
     * started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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

            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the superclass overload with the extra true argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner after the superclass's delayed ad step.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its listener from posting dialogs to an activity that is
        // going away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * found = true means handled here; false falls through to the superclass. goto_current_track
     * only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            found = true;
            break;
        case R.id.refresh:
            // Saves the scroll row first, so refreshAdapter can restore it when the expanded
            // playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586614435_d1bb57c10d");
            found = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                found = true;
            } else {
                found = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                found = true;
            } else {
                found = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                found = true;
            } else {
                found = false;
            }
            break;
        // Prefers the service's now-playing text, skipped when it is the no_track string, and
        // appends the URI for a remote item. Otherwise it uses the local current item, and finally
        // a sentence with the app name.
        case R.id.share:
            String shareText = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String statusVal = audioService.getNowPlayingText();
                if ((statusVal != null) && (statusVal.length() > 0) && (!statusVal.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, statusVal);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.isRemote())) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = buildListeningText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
            found = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            found = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            found = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            found = true;
            break;
        default:
            found = false;
        }
        return found || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position even when the activity is killed in the background.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the saved strings into the view, hiding each empty section. For
     * dialog 3 it starts the fetch that will replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of hiding the
                    // field.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                    // The scroll restore only happens after a visible description, so without a
                    // description the dialog opens at the top.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the scroll view has been laid out, so scrollTo has
                        // content to move over.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Three paths: a live stream gets a StreamInfoTask unless its URI failed last time; an
            // asset gets an AssetInfoTask on an opened file descriptor; anything else gets a
            // LocalInfoTask on the URI. A null pending item only shows the error toast.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamMetadata result) {
                                // A null result is handled as a failure.
                                if (result == null) {
                                    onTrackInfoFailed(audioItem);
                                    return;
                                }
                                showTrackInfoDialog(audioItem, result);
                            }

                            public final void onTrackInfoFailed(AudioItem item) {
                                // Remembering the failed URI lets a second request for the same
                                // stream skip the network and show the item data straight away.
                                lastBadHtml = audioItem.uri;
                                showTrackInfoDialog(audioItem, StreamMetadata.empty());
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Repeat request for a stream that failed before: the dialog opens with only
                    // the item's own data.
                    showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingAudioItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(String title, String album, String artist, String year) {
                        // A file without readable tags gives null for every tag, which counts as
                        // no result.
                        final AudioItem info = title == null && album == null && artist == null && year == null ? null
                                : new AudioItem(audioItem.uri, title, audioItem.description, audioItem.type);
                        // The tags are attached to the copy, which keeps the item's URI,
                        // description and type.
                        if (info != null) {
                            info.album = album;
                            info.artist = artist;
                            info.year = year;
                        }
                        // Cleared before posting, so a state save in between does not restart the
                        // fetch.
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (info != null) {
                                        trackInfoTitle = info.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = info.description;
                                    } else {
                                        // Without tags the dialog falls back to the item's own
                                        // title and description.
                                        fillTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    // File fetch failures show an error toast instead of an empty dialog.
                    public final void onTrackInfoFailed(AudioItem item) {
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        postTrackInfoError();
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and asset "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        postTrackInfoError();
                        return;
                    }
                }
                LocalInfoTask task = new LocalInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            postTrackInfoError();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions. The sound is set
     * only when the first result is a grant. The pending values are cleared after every result,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only an expandable playlist is refreshed. An EXPANDED manager status triggers a new
     * expansion, and SAVED reloads the file with a one-day maximum age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadState == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Sets the retaining flag before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read back in onCreate, including "LastBad7Html". The
     * pending item is written only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action and player type 3 unless it is already bound or a
     * bind is pending. It registers the three local receivers, each once, and these pairings are
     * undone in onStop. It then refreshes the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // The manager's load, not-loaded, saved, expanded and error broadcasts go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It cancels the
     * cache task, unbinds, and unregisters the receivers registered in onStart. It then drops the
     * cached title and seek bar views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls' background unchanged. The dark colour is passed
     * on, and -1 there means the theme-derived accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(colorDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; onReceive reads
     * the action and changes no state.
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
     * LOADED adopts the manager's playlist, applies the stored repeat and shuffle modes,
     * reconciles it with the service, shows and saves it. NOT_LOADED falls back to expanding from
     * resources. EXPANDED does the same as LOADED without saving and stops the animation. An ERROR
     * carrying ERROR_EXPANDING also stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced: the service is given
                // the new list only if it had none or was playing this same one.
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the adopted playlist, with the modes just applied, back through the
                    // manager.
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes the paused-state blinking when the service is paused on this
                    // playlist.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");

                // The status extra must be a PlaylistStatus name; valueOf throws on anything else.
                if (status != null) {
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
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
     * buttons, blinking, progress and title. POSITION_CHANGED moves the bar and time.
     * NOW_PLAYING_TEXT_CHANGED updates the title. ERROR puts the message in the title.
     * TRACK_CHANGED is accepted but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    // Preparing shows the pause button and zeroes the progress before any position
                    // arrives.
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // On stop the title is blanked unless it already shows the no_track text.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Redraws every row after each state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While the service is stopped and the
                // title is not no_track, any new text is blanked instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Reconciles the audio cache states with the playlist items in the background.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; every read in the task goes through it.
         */
        Shoutcastradio_1586614435_d1bb57c10d activity;

        /**
         * Runs only with a playlist and a bound cache service. For each item, a cached flag with a
         * missing file is cleared, and a DOWNLOADED item becomes on-device or is reset to NONE
         * depending on the file. With the service bound it also starts queued downloads when
         * connected, stops stale PLAYING/STREAMING states and marks the current item's state. It
         * returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = isStorageMounted();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The placeholder is compared only when the service is not on this playlist,
                    // and every use of isCurrentItem is paired with isPlayingThisPlaylist, so the
                    // comparison never decides a state there.
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each iteration, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setOnDevice(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setOnDevice(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are started only while the network is connected and
                                // only if they are downloadable and not live.
                                if ((connected) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!isPlayingThisPlaylist) || (!isCurrentItem))) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if ((isPlayingThisPlaylist) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        // Without the service, only the file checks run: a cached
                                        // item whose file is still present is skipped.
                                        continue;
                                    }
                                    activity.audioCacheService.setOnDevice(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setOnDevice(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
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

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
