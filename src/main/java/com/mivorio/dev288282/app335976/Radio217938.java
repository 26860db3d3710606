/*
 * Shows a list of radio tracks, loads or expands it through intents to
 * Radio217938_PlaylistManager, and controls playback by binding to AudioService and sending it
 * play, pause, stop, previous and next intents. onCreate either asks the manager for the playlist
 * or builds it from resource arrays. onStart binds the service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Manager broadcasts replace the shared
 * playlist field and hand it to the service, while service broadcasts update the title, time, seek
 * bar and play/pause buttons. Context menu actions lead to a two-dialog track info flow, a
 * permission chain ending in setSound, sharing, and cache download or delete requests.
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

// Code to play a radio stream. Does not have the ability to set a ringtone
// from the stream.
public class Radio217938 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.OnItemContextMenuListener {

    // Request code for requesting permission for notification sound.
    private static final int NOTIFICATION_SOUND_PERMISSION = 2;
    // Request code for requesting permission for alarm sound.
    private static final int ALARM_SOUND_PERMISSION = 3;
    /**
     * (24 * 60) * (60 * 1000) = 1440 * 60000 = 86,400,000 ms, one day. loadPlaylist receives this
     * as the maximum playlist age for a normal load, and onRestart uses it for a reload.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60)
        * (60 * 1000);
    private static boolean enabled = true;
    /**
     * A single static checker shared by every instance of this activity. isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    /**
     * -1 means the theme is not resolved yet. onCreate fills it from AppTheme.getThemeId only
     * while it is still -1. The share actions later use it to look up the app name.
     */
    int appTheme = -1;
    // Task used for getting track info.
    TrackInfoTask infoTask;
    // Item for which track info is being gotten.
    AudioItem pendingItem;
    /**
     * The playlist this screen shows and acts on. It stays null until onCreate builds it or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers one. onServiceConnected may swap it
     * for the service's own object, so changes made through one reference are seen through the
     * other.
     */
    private Playlist playlist;
    // The receiver listening for playlist changes.
    private PlaylistManagerReceiver playlistReceiver;
    // Track info shown in the track info dialog.
    String trackInfoTitle;
    /**
     * These track info strings are filled by setTrackInfo and read by onPrepareDialog for dialog
     * 2. onSaveInstanceState saves each one under its own key and onCreate restores it, so the
     * dialog can be rebuilt after recreation without repeating the lookup.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area in the track info dialog. It is reset to 0
     * for each new lookup, captured in onSaveInstanceState while the dialog shows, and reapplied
     * in onPrepareDialog through a post.
     */
    int trackInfoScrollY;
    private TrackInfoCache trackInfoCache;
    // True when a call to bind to the service has been made.
    private boolean bindRequested = false;
    // True if playback should start with the first track once the playlist is ready.
    private boolean playOnLoad;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    // Index of track that should start playing immediately. -1 will cause
    // nothing to be auto-played.
    private int autoPlayTrack = -1;
    // True if the share action is shown on the toolbar.
    private boolean shareInMenu = true;
    // True if refresh button is an item in the options menu.
    private boolean needRefreshAction;
    // True if refresh button should start out having progress.
    private boolean progressWhenReady;
    /**
     * The refresh menu item, found in onCreateOptionsMenu only when needRefreshAction is true and
     * null otherwise. startProgress and stopProgress expand and collapse its action view. While it
     * is null, a progress request is remembered in progressWhenReady instead.
     */
    private MenuItem refreshItem;
    // Last bad HTML document from track info on a stream.
    volatile String lastBadHtml;
    // View that contains the track information to be displayed to the user.
    private View trackInfoView;
    // True when a request has been made to display track information.
    boolean showingTrackInfo;
    // True if an attempt to expand the playlist is expected.
    private boolean expandable;
    // Current track time position text view.
    private TextView timeView;
    /**
     * onStart overwrites this default with the value from PodcastPreferences.getPlayMode.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * onCreate creates both the list and its linear layout manager. saveListState and
     * restoreListPosition use the layout manager to keep the scroll position in the "listIndex"
     * preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Text view to show title of the current track.
    private TextView titleView;
    /**
     * The last text passed to setTitleText, recorded even when the title view is missing. It is
     * saved as "StatusText" and reapplied in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The two pending fields carry a sound request (request code 1, 2 or 3 and the playlist
     * position) across the rationale dialog, the write-settings screen and the system permission
     * prompt. -1 in either field means nothing is pending. Every cancel path and every permission
     * result resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Created lazily by showToast and then reused, with its text replaced each time, so
     * consecutive messages share one toast object.
     */
    private Toast toast = null;
    /**
     * Looked up lazily in resetSeekBar and set to null in onStop. progressUpdater and the
     * POSITION_CHANGED handler only touch it when it is non-null and otherwise update just the
     * time text.
     */
    private SeekBar seekBar;
    // Color of toolbar icons.
    private int primaryColor = 0xDFFFFFFF;
    // Color of toolbar text.
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The three playback buttons are looked up lazily with findViewById. onCreate sets this
     * activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. playTrack
     * binds again only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * These four flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching groups 1 to 4 in onContextItemSelected. Ringtone, notification and alarm start
     * false, and share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    // Color used for toolbar.
    private int toolbarColor;
    /**
     * Toggled on every blink tick. When it is true, the next tick makes the time text visible, and
     * when it is false, the next tick hides it.
     */
    private boolean blinkOn = false;
    /**
     * Each tick alternately shows and hides the time text, so the time flashes while playback is
     * paused. Nothing happens while timeView is null. The Paused state starts the timer, and the
     * Preparing, Playing and Stopped states stop it through stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to show or remove dialogs after a task callback.
     */
    private final Handler handler = new Handler();
    // Rotation of display.
    private int displayRotation = -1;
    /**
     * The bound audio service. It is null until onServiceConnected and again after onDestroy, and
     * almost every control path checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    // Communicates with the audio service.
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and the AudioService is taken from its
            // serviceRef. The null checks that follow allow for the reference being empty.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called first so a service that is already playing this playlist shows its title,
            // time and buttons right away.
            updateControls();
            // Make sure blinking is started if needed.
            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // If there is a playlist, make sure the service has a playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0)) {
                    // The service already has a playlist. Use the service's
                    // playlist if the two are compatible.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 3 is written to playerType and sent as the PLAYER_TYPE extra
                        // on every path in this class that hands the service a playlist or starts
                        // it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist. Give the
                    // service the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over playOnLoad. Both are cleared
                // after use, so a later reconnect does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else {
                    if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect it stores the cache service, marks it bound, and calls selectCache with
     * "audio_cache.dat" before mergeCache with "Radio217938_cache.dat". On disconnect it clears
     * the bound flag and trackInfoCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio217938_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoCache = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    // Used for communication between the audio service and the UI.
    private LocalBroadcastManager broadcastManager;
    // True if the service is bound to the cache service.
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStop cancels and clears this task so its background loop stops at the next isCancelled
     * check.
     */
    private PlaylistCacheTask cacheTask;
    // Runnable for getting time updates from the audio service.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    // "" + 0 + ':' + "00" concatenates to "0:00".
                    setTimeText("" + 0 + ':' + "00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("" + 0 + ':' + "00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title followed by its non-empty tags in parentheses,
     * plus the URI for remote items. The URI is used alone when there is no title. For example,
     * title "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)". The
     * result is always passed through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        // Get text to display to the user.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Three layouts come out of this branch: "(album[, artist][, year])" when there is
                // an album, "(artist[, year])" when there is an artist but no album, and "(year)"
                // when only the year is present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            title += year;
                        }
                    } else {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    title += ")";
                }
                // Remote items get a space and their URI appended, so the shared text carries the
                // stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // Use the URI.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Ends in setSound only once WRITE_EXTERNAL_STORAGE is held. If it is already granted,
     * setSound runs right away and the pending fields are cleared. Otherwise the result arrives in
     * onRequestPermissionsResult, which reads pendingRingtoneType, so the fields have to be stored
     * before any prompt appears. Request codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Save the current request in case the user has to be asked.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        // Check permissions first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first. Its OK button requests the permission using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int btn) {
                                // showPermissionDialog passes this listener to both buttons, so
                                // the switch separates OK from Cancel. Cancel and any other button
                                // drop the pending request, just as onCancel does when the dialog
                                // is dismissed.
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown.
                                        ActivityCompat.requestPermissions(Radio217938.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel the sound set operation.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        // Cancel the sound set operation.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancel the sound set operation.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation is needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Code 1 is the ringtone request, matching context menu group 1 and case 1 in
                // onRequestPermissionsResult.
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the pending request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Sends a LOAD request with the playlist file name and a maximum age. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the latter
     * falls back to expandPlaylist. onCreate passes 0 while track info is pending and one day
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist.
        Intent i = new Intent("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.action.LOAD", null,
                this, Radio217938_PlaylistManager.class);
        i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                "Radio217938_playlist.json");
        i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(i);
    }

    /**
     * Finishes a track info lookup. The task and pending item are cleared at once, so
     * onSaveInstanceState stops saving the item and cancelling the progress dialog no longer
     * cancels a finished task. The dialog work is posted so it runs on the main thread after the
     * listener returns.
     */
    private void showTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog(3) both dismisses and discards the progress dialog, so the next
                    // lookup builds it again. setTrackInfo and showingTrackInfo have to be set
                    // before showDialog(2), because onPrepareDialog reads them and does nothing
                    // while showingTrackInfo is false.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Artist, album and year are the item's tags, which only a file's lookup fills; empty ones
     * stay hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Only the exact object returned by StreamMetadata.empty() counts as empty here, since the
        // comparison is by identity. For a station titled "Radio X" whose song title is "Track A",
        // the title becomes "Radio X", two line separators, then "Track A".
        if ((metadata != null)
                && (metadata != StreamMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? (item.title + nl + nl + metadata.getSongTitle())
                    : item.title;
            // Five lines: online or offline depending on whether status is non-zero, then the
            // current and unique listeners, the peak, the maximum, and the bitrate.
            shoutcast =
                    getString((metadata.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + nl
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                    + nl
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                    + nl
                    + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            // Without metadata the shoutcast text is empty, so onPrepareDialog hides that section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and to the local playlist, then saves its enum name under
     * "REPEAT_MODE" with a synchronous commit, which getRepeatMode reads back with valueOf. Each
     * step is skipped when its target is null, and the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatModeStr = mode.name();
                editor.putString("REPEAT_MODE", repeatModeStr);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Works like setRepeatMode, except that the mode goes onto the service's playlist object
     * instead of a service setter, and the stored key is "PLAYLIST_MODE", which getShuffleMode
     * reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save the shuffle mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeStr = mode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeStr);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to the OK and Cancel buttons, so each caller switches on
     * the button argument. The cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * isPlaying is narrowed to playback of this playlist, so while the service plays some other
     * playlist, this screen shows the play button. When both buttons are found, exactly one of
     * them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Updates the state of the play and pause buttons so that only one
        // is visible at a time.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only for a non-null string that differs from lastBadHtml. While lastBadHtml is null,
     * every non-null URI differs.
     */
    private boolean differsFromLastBad(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * The first link of the sound chain on devices where canWriteSettings is false. OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * continues to requestStoragePermission with the stored pending values, or drops them if the
     * permission is still missing.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save the current request in case the user has to go to
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        // Show an explanation to the user asynchronously.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the sound set operation.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                // Cancel the sound set operation.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the sound set operation.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Gives the service the new playlist, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, it simply receives the new one below. The comparison
        // with the playlist field checks against the new playlist, since both receivers assign it
        // before calling this method.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    // The service is playing an unrelated playlist, so it keeps that playlist and
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI, and -1 results if neither lookup finds it.
                    // The index is applied only when it is valid for the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes on the service's playback state, such as Paused, so list
                // rows and saveListState show the live state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null)
                && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(
                        this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 selects the text color of the theme's toolbar_theme attribute. If that attribute does not
     * resolve, primaryColor keeps its previous value. The play, pause and stop icons are tinted
     * with SRC_IN, and the title and time text use the same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // The default.
            int attrId = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (attrId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, attrId), primaryColor);
        }
        // Set the color of the playback buttons.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid item at
     * index, not a live stream, and telephony present for the ringtone type. Each failure shows a
     * long toast. Only when every check passes does it start SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. index is a playlist position.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            // Set the selected track as the ringtone, notification or alarm
            // sound.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Reject live streams.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones are not supported on devices without telephony.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the sound in a service.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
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
            // The external storage isn't mounted.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeStr) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeStr);
        }
    }

    /**
     * The index is set on the playlist before the service receives it, so the service starts from
     * that track. The item comes from the adapter, so nothing is sent while the list has no
     * adapter or the index has no row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Make the selection.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(index)
                : null;
        // Play the specified track.
        if ((item != null) && (audioService != null)) {
            // Give the service the list of tracks.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(i);
            // updateControls only refreshes the title while titleView is null, so clearing it here
            // makes the new track's now-playing text appear.
            titleView = null;
            // The same play intent is used to bind when the service is not bound yet.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, connection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup so that onSaveInstanceState keeps the text
     * even when the view is missing.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;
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
     * Lower-casing "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist built from the expander as the manager's current playlist, then sends
     * EXPAND with the resource array ids for files, titles, descriptions and types, and asks for a
     * save afterwards. The refresh progress starts here and stops on a PLAYLIST_EXPANDED broadcast
     * or an ERROR broadcast with status ERROR_EXPANDING. The repeat mode set here is replaced by
     * the stored one when the result is received.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio217938_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio217938/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio217938_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio217938_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio217938_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio217938_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio217938_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio217938_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The first call creates the adapter, and later calls only swap its playlist, so the list
     * keeps its adapter. Autoplay follows: the pending track, or track 0 when playOnLoad is set.
     * The condition parses as isStopped() || (isPaused() && !sameAsService), so a service paused
     * on this same playlist is not restarted from the start.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio217938));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnLoad) {
                    // playOnLoad is already false here, so returning early skips nothing that
                    // matters.
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * Repeat and shuffle modes live in a preference file shared under the "AudioActivity" name
     * rather than this activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes are stored here.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins. valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode constant. Without a stored name, it falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String shuffleModeStr = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (shuffleModeStr != null) {
            mode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * OFF when nothing is stored. Like getShuffleMode, valueOf throws for an unknown name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String repeatModeStr = getAudioPreferences().getString("REPEAT_MODE", null);
        return (repeatModeStr != null) ? Playlist.RepeatMode.valueOf(repeatModeStr) : Playlist.RepeatMode.OFF;
    }

    /**
     * getPreferences(0) is this activity's private preference file. Scrolls to the saved
     * "listIndex", or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
     * (-1). When a playlist exists, it also stores its playback state name as "playerState" and
     * its current index as "currentTrack". onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Leaves the time text visible so it is not stuck hidden mid-blink. It does nothing while
     * timeView is null.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeView != null)) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches it
     * under isSamePlaylist. Most UI updates from the service are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings permission does not exist as a separate grant, so the
     * method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE, as
     * on devices with no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * While the menu item does not exist yet, the request is remembered in progressWhenReady.
     * onCreateOptionsMenu calls this method again once the item is found, and the flag is also
     * saved across recreation.
     */
    private void startProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the action view and clears the remembered request, so a later menu creation does
     * not restart the progress.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. With a track loaded, it shows the
     * position (or "0:00" for -1) and schedules progressUpdater one second later while playing.
     * The title is refreshed only while titleView is null.
     */
    private void updateControls() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent, so the manager
     * writes this exact object to "Radio217938_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.action.SAVE", null,
                this, Radio217938_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio217938_playlist.json");
        Radio217938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        // Play the specified track.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio217938");
    }

    /**
     * The group id encodes the action and the item id carries the row position, so
     * onContextItemSelected recovers the position from getItemId. Group 6 is track info, and
     * groups 1 to 4 are ringtone, notification sound, alarm sound and share. Nothing is added for
     * a position outside the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null)
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setSound.
            if (ringtoneEnabled
                    && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio217938_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Radio217938.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The chain continues only when the permission is now held and both pending values are
        // still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingRingtoneType != -1)) {
                    requestStoragePermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                // The user didn't grant permission to set the sound.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this playlist and starts it at the playlist's current index
            // (0 with no playlist), and also sends PLAYER_TYPE 3 in the intent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio217938");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Move to the previous track.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Move to the next track.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode.
                // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                Playlist.RepeatMode mode = (playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Intent intent = null;
        // The item id is the row position set in onCreateItemContextMenu. -1 marks an item that is
        // not a row action, so it goes to the superclass.
        int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
        int groupId = aItem.getGroupId();
        switch (groupId) {
            // Track info: the item is saved in pendingItem before showDialog(3), because
            // onPrepareDialog for dialog 3 reads it to start the lookup and onSaveInstanceState
            // keeps it if the activity is recreated.
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem item =
                            playlist.getItem(position);
                    if (item != null) {
                        // Save the item in case the dialog is re-created.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Sound groups 1 to 3 pass their request code and position into the permission chain.
            // Without write-settings access, the chain starts at requestWriteSettingsPermission,
            // and otherwise it goes straight to the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_PERMISSION,
                                position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION,
                                position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_PERMISSION,
                                position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION,
                                position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(position);
                        if (item != null) {
                            // Get text to display to the user.
                            String nowPlaying = getNowPlayingText(item);
                            // An empty text falls back to the app name resolved from appTheme.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, appTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download, then play. A PendingIntent with a fresh IdGenerator request code wraps a
            // PLAY intent that carries the position, player type, playlist id, manager prefix,
            // optional title and a second PendingIntent for reloading the playlist. Distinct
            // request codes keep the two PendingIntents apart. A bound cache service downloads
            // directly, and otherwise a DOWNLOAD intent with AUTOPLAY true is started.
            case 11:
                // Download the track and play it when it is cached.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null)
                            && item.isDownloadable()
                            && (!item.type.isLiveStream())) {
                        int id = IdGenerator.next();
                        // This local copy shadows the field for the rest of the branch.
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent =
                                new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio217938_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio217938_PlaylistManager
                                .createLoadIntent(this, "Radio217938_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, id,
                                        playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        item.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio217938");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with AUTOPLAY false when the cache service has to be started by
            // intent. Live streams and items that are not downloadable are skipped.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null)
                            && item.isDownloadable()
                            && (!item.type.isLiveStream())) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it, nothing happens.
            case 13:
                // Cancel the download.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the selected track.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio217938");
                break;
            case 16:
                // Pause.
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop.
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the row's cache state to NONE. If the row is the track now playing from this
            // playlist, playback stops first. The rows are redrawn only if something changed.
            case 18:
                // Clear out any cached data for the specified track.
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Stop the current track.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either through the bound service or by starting it with a
            // DELETE intent and the item's URI.
            case 19:
                // Remove the track from the cache.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        // Every handled group reaches this point, so the selection counts as consumed even when a
        // guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio217938_activity_title);
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        if (appTheme == -1) {
            appTheme = AppTheme.getThemeId(this);
        }

        boolean restartPlayback;
        // restartPlayback is reused to mean that track info was showing or still being fetched
        // when the activity was destroyed. In either case the playlist is loaded with a maximum
        // age of 0.
        if (savedInstanceState != null) {
            restartPlayback = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restartPlayback;
            // This key has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restartPlayback = true;
            }
            // Restore the track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restartPlayback = false;
        }
        Intent intent = getIntent();
        // The autoplay track is read only on a fresh start, so a rotation does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // If the manager is idle, an expandable playlist is requested asynchronously, and a
        // playlist that cannot be expanded is built right away from the four resource arrays and
        // shown. If the manager is already busy, its broadcast will deliver the result. In that
        // case only the flags are recomputed on a fresh start, and the progress is shown while it
        // expands.
        if (!Radio217938_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(
                    this,
                    R.array.Radio217938_track_types,
                    R.array.Radio217938_track_files);
            if (expandable) {
                needRefreshAction = true;
                // Load the playlist; force a fresh load while track info is pending.
                loadPlaylist((!showingTrackInfo && !restartPlayback)
                        ? DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio217938/radio_playlist_41";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio217938_track_files,
                        R.array.Radio217938_track_titles,
                        R.array.Radio217938_track_descriptions,
                        R.array.Radio217938_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and expandable the same value.
                needRefreshAction = expandable = Playlist.isExpandable(
                            this,
                            R.array.Radio217938_track_types,
                            R.array.Radio217938_track_files);
            }
            if (Radio217938_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Route volume control operations from this activity to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies a real
        // one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // restored after recreation.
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
            case 3:
                // Progress dialog while getting the track info.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup, forgets the
                        // item and discards the dialog, but only while a task is recorded.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInMenu, the share item is always shown as an action with the share icon.
        // Otherwise it is removed.
        if (shareInMenu) {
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
        // The refresh item stays only for expandable playlists, and a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel the info task if it's running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;
        Playlist.RepeatMode mode;
        switch (item.getItemId()) {
            // This action always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                rval = true;
                break;
            // The scroll position is saved before expanding so refreshList can restore it when the
            // new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio217938");
                rval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                rval = true;
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text when a track is loaded,
                // skipping the R.string.no_track placeholder and appending the URI for remote
                // items. Without a service track, it comes from the playlist's current item, and
                // as a last resort from the app name.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(
                            getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Use the track that is going to play.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Show the application name.
                    nowPlaying = getString(R.string.listening_to,
                            AppTheme.getAppName(this, appTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                rval = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    rval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    rval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    rval = true;
                }
                break;
            // The shuffle items leave rval false, so after the mode changes the superclass also
            // receives the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            default:
                break;
        }
        if (!rval) {
            rval = super.onOptionsItemSelected(item);
        }
        return rval;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position of the list view.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the track info view from the saved fields. The title shows
                // R.string.track_has_no_title when empty. Each other section's heading, line and
                // text are hidden when its value is null or empty. Nothing runs unless
                // showingTrackInfo is set and the view exists.
                if (showingTrackInfo
                        && (trackInfoView != null)) {
                    // The title always shows.
                    TextView titleField = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleField != null) {
                        titleField.setText(((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Show or hide the artist view.
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistField = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null)
                            || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistField != null) {
                            artistField.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistField != null) {
                            artistField.setText(trackInfoArtist);
                            artistField.setVisibility(View.VISIBLE);
                        }
                    }
                    // Show or hide the album view.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null)
                            || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumField != null) {
                            albumField.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumField != null) {
                            albumField.setText(trackInfoAlbum);
                            albumField.setVisibility(View.VISIBLE);
                        }
                    }
                    // Show or hide the year view.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null)
                            || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearField != null) {
                            yearField.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearField != null) {
                            yearField.setText(trackInfoYear);
                            yearField.setVisibility(View.VISIBLE);
                        }
                    }
                    // Show or hide the shoutcast view.
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastField = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null)
                            || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setText(trackInfoShoutcast);
                            shoutcastField.setVisibility(View.VISIBLE);
                        }
                    }
                    // Show or hide the description view.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionField = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription == null)
                            || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setText(trackInfoDescription);
                            descriptionField.setVisibility(View.VISIBLE);
                            // Restore the scroll position in a post.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the new text has not been laid out
                                // yet, and scrolling before layout would have no room to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the lookup that ends in showTrackInfo. Live streams query stream
                // metadata unless their URI is the last one that failed. Assets and local files
                // read their tags. With no pending item, as after recreation without a saved item,
                // the progress dialog is removed in a post.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only query the stream if its address is not the
                        // last bad one.
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener metadataHandler =
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onStreamInfo(
                                                StreamMetadata metadata) {
                                            // A null result records this URI as the last bad one,
                                            // and any result clears the previous record.
                                            lastBadHtml = metadata == null ? item.uri : null;
                                            showTrackInfo(item, metadata);
                                        }
                                    };
                            StreamInfoTask streamTask = new StreamInfoTask(metadataHandler);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // The item isn't a stream.
                        pendingItem = item;
                        TrackInfoTask.Listener infoHandler =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoReady(String title, String album,
                                                           String artist, String year) {
                                        // The track fields overwrite those on the playlist item
                                        // itself, so later share text and titles use them. A
                                        // file without a title tag keeps the item's title.
                                        item.title = title != null ? title : item.title;
                                        item.album = album;
                                        item.artist = artist;
                                        item.year = year;
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets are opened under the playlist folder when it is
                                // non-empty. For example, folder "f" and file "a.mp3" give
                                // "f/a.mp3".
                                String path = ((folder != null) && (!"".equals(folder)))
                                        ? folder + "/" + filename
                                        : filename;
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                // The asset isn't available.
                                e.printStackTrace();
                                // On failure the dialog still opens with the item's existing
                                // fields. It is posted so the progress dialog is not removed while
                                // it is being prepared.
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
                            // Get information from the local file.
                            LocalInfoTask localTask = new LocalInfoTask(infoHandler);
                            infoTask = localTask;
                            localTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // There is no item to get info for.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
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
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 call setSound with the stored position, but only when the first result is a
        // grant. An empty result array means the request was cancelled. Other codes go to the
        // superclass. The pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-check the manager's status. EXPANDED expands again, SAVED
        // reloads with the one-day maximum age, and any other status does nothing.
        if (expandable) {
            // Try to reload the playlist in case there are changes.
            AdManager.refresh();
            PlaylistStatus ls = Radio217938_PlaylistManager.readStatus(this);
            if (ls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (ls == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending, so onCreate can rerun it and force a
        // fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get the scroll value now in case the view is destroyed.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save the track info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change made while stopped takes effect.
        playMode = PodcastPreferences.getPlayMode(this);
        // bindRequested prevents a second bind while the first is still waiting for
        // onServiceConnected. onStop resets it after unbinding.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent i = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null,
                        this, AudioService.class);
                i.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                bindService(i, connection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered once per start with LocalBroadcastManager, so it receives
        // only broadcasts from within this app's process. onStop unregisters and clears it.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls in case the service was already bound and playing when the
        // activity returned.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist, but only if it's not also saving or expanding.
        if (expandable
                && (!Radio217938_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here, with the bind flags reset, lets onStart bind again cleanly.
        if (serviceBound) {
            unbindService(connection);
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
        // The cached title view and seek bar are cleared so they are looked up again after
        // restart. stopProgress also drops any remembered progress request.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Set the color of the music controls.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies manager results. LOADED and EXPANDED replace the playlist, reapply the stored modes,
     * sync the service and refresh the list. NOT_LOADED falls back to expanding. An ERROR
     * broadcast with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Give the service the new playlist if it was playing the old one.
                boolean playlistMatchesService =
                        !((audioService == null)
                                || ((audioService.getPlaylist() != null)
                                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Radio217938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Every reload reapplies the stored repeat mode and the shuffle mode, so modes
                    // set on the previous playlist object do not carry over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Set the list adapter.
                    refreshList();
                    // A freshly loaded playlist is written back at once. The EXPANDED branch does
                    // not do this, because the expand request already asks for a save.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the controls.
                    updateControls();
                    if ((audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded, so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean playlistMatchesService =
                        !((audioService == null)
                                || ((audioService.getPlaylist() != null)
                                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Radio217938_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Set the list adapter.
                    refreshList();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when the manager delivered no playlist.
                stopProgress();
            } else if (!"com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus =
                        intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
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
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                // Show the media stopped or playing view.
                String strState =
                        intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the time to
                    // "0:00". Stopped clears the position and blanks a stale title. Playing
                    // restarts the progress updates through updateControls. Paused starts the
                    // blinking time. The rows are redrawn for every state.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("" + 0 + ':' + "00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Reset the title if it's stale.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the time.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update the list view rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0 and shows as the start position.
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text shows R.string.no_track. A new text is blanked when the service has
                // already stopped and the title is not the placeholder, so a stopped player shows
                // no stale title.
                if ((nowPlayingText == null)
                        || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Blank out the title if the track has just stopped.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings each track's cache entry in line with the files on disk and with what the service is
     * playing, on a background thread. activity has to be assigned before execute, because
     * doInBackground reads its playlist and services. The loops end early once the task is
     * cancelled, and the result says whether any entry changed.
     */
    final class PlaylistCacheTask
            extends AsyncTask<Void, Void, Boolean> {
        Radio217938 activity;

        @Override
        protected Boolean doInBackground(Void... unusedParams) {
            // Brings the cache states of the playlist's tracks in line with
            // the cached files and the audio service.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null)
                    && (activity.cacheService != null)) {
                boolean storageMounted = isExternalStorageMounted();
                boolean hasInternet = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingTracks =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this playlist, an empty item stands in as
                    // the current item, so isSameAs matches no track.
                    AudioItem currentItem = (playingTracks
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty()
                    );
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount)
                            && (!isCancelled()); ++i) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = (item.isSameAs(currentItem));
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                // A DOWNLOADED entry is re-checked too. An existing file marks it
                                // on the device, and a missing file resets it to NONE.
                                if (cacheItem.cached) {
                                    // A cached entry counts as present only with mounted storage and an
                                    // existing file. A failed check clears the cached flag.
                                    boolean cached = ((storageMounted)
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName)
                                            .exists());
                                    if (!cached) {
                                        activity.cacheService.setOnDevice(
                                                uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the cached file still exists.
                                    boolean fileExists = ((storageMounted)
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName)
                                            .exists()));
                                    if (fileExists) {
                                        activity.cacheService.setOnDevice(
                                                uri, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network connection, QUEUED downloads start for tracks
                                // that are downloadable and not live. PLAYING or STREAMING entries
                                // for any track other than the service's current one become
                                // STOPPED.
                                if (hasInternet
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    // Start queued downloads.
                                    boolean isDownload = (item.isDownloadable()
                                            && (!item.type.isLiveStream()));
                                    if (isDownload) {
                                        activity.cacheService.startDownload(
                                                item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && ((!playingTracks)
                                        || (!currentTrack))) {
                                    // The audio service is not playing this track.
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If playing the current track, make sure the icon
                            // indicates if it's streaming or not.
                            if (playingTracks
                                    && currentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(
                                        uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not running.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount)
                            && (!isCancelled()); ++i) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = ((storageMounted)
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName)
                                            .exists());
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setOnDevice(
                                            uri, false);
                                    changed = true;
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the cached file still exists.
                                        boolean fileExists = ((storageMounted)
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService
                                                .getCacheDirectory(), cacheItem.fileName)
                                                .exists()));
                                        if (fileExists) {
                                            activity.cacheService.setOnDevice(
                                                    uri, true);
                                        } else {
                                            activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only for a completed run that changed something and while the
            // list still exists.
            if (!isCancelled()
                    && result
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
