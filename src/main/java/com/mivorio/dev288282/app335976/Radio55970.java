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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks on the playback controls through View.OnClickListener, and row taps and context
 * menu creation from PlaylistAdapter through its two listener interfaces; menu selections then
 * come back through onContextItemSelected, where the menu item id carries the track index.
 */
public class Radio55970
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Passed as the category of every Analytics.logEvent call in this activity and returned by
     * getActivityTypeForAnalytics.
     */
    private static final String ANALYTICS_CATEGORY = "Radio";

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme.getThemeId, and the share actions
     * pass it to AppTheme.getAppName for the fallback text.
     */
    int themeId = -1;
    /**
     * Holds GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM while a permission request is
     * outstanding, and -1 when none is pending; the dialogs, onActivityResult and
     * onRequestPermissionsResult reset it to -1 once the flow ends, whatever the outcome.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType; -1 when no ringtone request is pending, and
     * both are set and cleared together.
     */
    private int pendingTrackIndex = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode, so the STREAM default only holds
     * until the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queueing another one.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xdfffffff gives 0xDFFFFFFF: white with its alpha
     * lowered from 255 to 223. applyToolbarColors replaces it with the toolbar text color or the
     * swatch color.
     */
    private int primaryColor = Color.WHITE & 0xdfffffff;
    /**
     * Starts equal to primaryColor; applyToolbarColors recomputes it from the toolbar theme
     * whenever that theme attribute resolves.
     */
    private int secondaryColor = Color.WHITE & 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text put into the title view; onSaveInstanceState keeps it so onCreate can show it
     * again, and the receiver compares it against the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * When set, the first track is played as soon as both the playlist and the service are ready;
     * onCreate resets it and refreshPlaylistView and onServiceConnected clear it once they act on
     * it.
     */
    private boolean restartPending;
    /**
     * Track to start on launch, read from the AutoPlayTrack extra only on a fresh start; -1 means
     * none, and it is reset to -1 after the first attempt to use it.
     */
    private int autoPlayTrackIndex = -1;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while the first
     * connection is still pending.
     */
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache playbackHelper;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The ringtone, notification and alarm menu entries only appear when their flag is true; all
     * three start false, while share starts true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the action bar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped by the blinkTimer runnable on each tick, so the time text alternates between visible
     * and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created during construction on the thread that builds the activity, so runnables posted to
     * it run on the UI thread even when the post comes from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int lastRotation = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and applied
     * again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * This and the following track info fields are the text shown in the track info dialog;
     * showTrackInfo fills them, onPrepareDialog reads them, and they are saved and restored so the
     * dialog looks the same after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, saved under
     * GettingTrackInfo so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task for pendingTrackInfoItem; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog should be visible; set by showTrackInfo and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose info fetch returned null metadata; isNewHtml compares against
     * it so the same stream is not queried again. It is written from the task listener callback
     * and kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays; decides whether the
     * playlist is loaded or expanded by the manager service and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action from the options menu, kept so the spinner can be expanded or collapsed; null
     * when the menu has not been created or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Builds the share text for one track. With title "Song", artist "A", no album and year "1999"
     * the label is "Song (A, 1999)"; a remote track then gets a space and its URI appended. A
     * track with no title falls back to its URI alone, and a null track leaves the label empty
     * before it is wrapped.
     */
    private String formatTrackLabel(AudioItem track) {
        String label = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String title = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of artist, album or year is non-empty;
            // otherwise the label is the bare title.
            if (haveArtist || haveAlbum || haveYear) {
                label = title + " (";
                if (haveArtist) {
                    label = label + artist;
                    if (haveAlbum) {
                        label = label + ", " + album;
                    }
                    if (haveYear) {
                        label = label + ", " + year;
                    }
                } else if (haveAlbum) {
                    label = label + album;
                    if (haveYear) {
                        label = label + ", " + year;
                    }
                } else if (haveYear) {
                    label = label + year;
                }
                label = label + ")";
            } else {
                label = title;
            }
            // Remote tracks always carry their URI in the shared text, after a separating space
            // when a title part exists.
            if (track.isRemote()) {
                if (label.length() > 0) {
                    label = label + " ";
                }
                label = label + track.uri;
            }
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            label = track.uri;
        }
        // The label, even an empty one, is passed as the argument to the listening_to format
        // string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of the ringtone flow, entered once system settings can be written. It records
     * the request, then either asks for WRITE_EXTERNAL_STORAGE, using the GROUP_ value as the
     * request code so onRequestPermissionsResult can tell the three ringtone kinds apart, or, when
     * the permission is already held, sets the ringtone at once and clears the pending fields.
     */
    private void setRingtoneWhenPermitted(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        // Does the app have permission to write to external storage?
        int permissionStatus =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the system request is made only after the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Tell the user why this permission is needed
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the pending GROUP_ value (1, 2 or 3), so
                                    // onRequestPermissionsResult maps it to TYPE_RINGTONE,
                                    // TYPE_NOTIFICATION or TYPE_ALARM.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes - request permission
                                        ActivityCompat.requestPermissions(
                                                Radio55970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Declining ends the flow, so the pending request is forgotten
                                    // and a later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap ends the flow the
                            // same way as the negative button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu group to the RingtoneManager constant, for example GROUP_NOTIFICATION
            // (2) becomes TYPE_NOTIFICATION. Any other value falls through without doing anything.
            switch (type) {
                case GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // setRingtone only starts a service, so the pending request can be cleared right away.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio55970_PlaylistManager to read the saved playlist file; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter starts an
     * expansion instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Ask the playlist manager service to load the saved playlist
        Intent svcIntent = new Intent(
                "com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.action.LOAD",
                null, this, Radio55970_PlaylistManager.class);
        // The same file name is used by savePlaylist, startPlaylistExpand and the
        // download-and-play reload intent, so all of them work on one saved playlist.
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55970_playlist.json");
        // Passed through unchanged; onCreate and onRestart send one day, and onCreate sends zero
        // when track info was showing.
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Empty strings for album, artist and year leave those sections hidden in onPrepareDialog;
     * only the title, the stream statistics and the description can appear.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * The task and pending item are cleared first, so a later onSaveInstanceState no longer
     * records a fetch in progress. The dialog work runs in a Runnable on handler, which belongs to
     * the thread that created the activity. A file's tags give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the info dialog is shown, so the two
                    // are never on screen together and the next request builds a new progress
                    // dialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // A null result or the shared empty instance both mean no stream statistics,
                    // so the title stays the item title and the statistics text is empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With item title "Station" and song title "Tune", the dialog title
                        // becomes "Station", two line separators, then "Tune".
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getSongTitle();
                        }
                        // status is an int; any non-zero value shows as online.
                        shoutcast = "" + getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Each further statistic goes on its own line, built from a formatted
                        // string resource: current and unique listeners, then peak, maximum and
                        // bitrate.
                        shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared for a stream, so those sections stay
                    // hidden in onPrepareDialog.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A freshly fetched dialog starts at the top; only a dialog restored after
                    // recreation gets a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog for DIALOG_TRACK_INFO, which reads the
                    // fields set above, so they must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist to use the specified shuffle mode.
     * @param mode The shuffle mode to use: SEQUENTIAL or SHUFFLE.
     * @param message The message to display, if not null.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        // The activity's playlist and the service's playlist may be separate objects, so the mode
        // is written to each one that exists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        // Remember the mode for the next launch
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getPlaylistOrder can turn it back with valueOf on the
                // next launch.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the playlist to use the specified repeat mode.
     * @param mode The repeat mode to use: OFF, ONE_TRACK or ALL_TRACKS.
     * @param message The message to display, if not null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the repeat mode through its own method, while the activity's
        // playlist field is set directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Remember the mode for the next launch
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back by getRepeatMode when a loaded or expanded playlist arrives, which
                // overwrites the repeat mode stored in the file.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog to request permission to do something that requires permission.
     * @param message The message to display, explaining why the permission is needed and requesting permission to
     *      request it.
     * @param positiveClickListener The click listener that handles the Yes and No buttons.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Create a new Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the dialog message
        builder.setMessage(message);

        // Add the buttons
        builder.setPositiveButton(android.R.string.ok, positiveClickListener);
        // The same listener handles both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setNegativeButton(android.R.string.cancel, positiveClickListener);

        // Call back on cancel
        builder.setOnCancelListener(cancelListener);

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the UI to account for a new playlist or changes in the current playlist.
     */
    private void refreshPlaylistView() {
        // Nothing is done before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its track-click and
        // context-menu listener; later calls only swap the playlist inside it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55970);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the position saved by saveListPosition, so a reload or expansion keeps
        // the user's place.
        restoreListPosition();

        // Auto play needs both a playlist and a bound service; if the service is not bound yet,
        // onServiceConnected makes the same decision later.
        if (playlist != null && this.audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist;
                // a paused track from this playlist is left alone so it can be resumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared whether or not it played, so the launch request is acted on once at
                // most.
                autoPlayTrackIndex = -1;
            } else if (restartPending) {
                // Playlist has been updated - start playing
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // No pending start, so restartPending keeps its value.
                return;
            }
            restartPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the player preferences.
     * @return The preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        // A fixed file name, kept separate from the per-activity preferences used for the list
        // position; it holds PLAYLIST_MODE and REPEAT_MODE as enum names.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the current playlist shuffle mode.
     * @return The playlist shuffle mode for this activity.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // Precedence: the saved preference first, then the activity's playlist, then the service,
        // and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant, and it never returns null, so the fallbacks below run only when nothing
            // was saved.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        // OFF when no mode was saved; any saved value must name a RepeatMode constant or valueOf
        // throws.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the activity_000_classes string array resource.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    private void restoreListPosition() {
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0 so restoreListPosition always gets a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current track are saved next to the list position
                        // under playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from 6.0 on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only when the service is bound and plays a playlist that isSamePlaylist reports as this
     * activity's; receiver updates and play/pause state depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ringtones are written to external storage, so setRingtone refuses when the state is anything
     * but MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when a telephony manager reports PHONE_TYPE_NONE, which hides and
        // refuses the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(String uri) {
        boolean result = false;
        // True for a non-null URI that differs from lastBadHtml, so a stream that already returned
        // no metadata is not queried again.
        boolean received = uri != null && !uri.equals(lastBadHtml);
        if (received) {
            result = true;
        }
        return result;
    }

    private void showRefreshSpinner() {
        // When the menu item does not exist yet, the flag stays true and onCreateOptionsMenu
        // starts the spinner later; otherwise the action view is expanded now and the flag is
        // cleared.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            refreshSpinning = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view and clears the deferred flag so a later menu rebuild does not
     * start it again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * First step of the ringtone flow when system settings cannot be written: records the request,
     * explains it, and on agreement opens the system screen where the user grants the permission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        // Tell the user why this permission is needed
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes - request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                // The result arrives in onActivityResult with this request code,
                                // which checks the permission again and continues with
                                // setRingtoneWhenPermitted.
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request so nothing happens on
                                // return.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Passes a newly loaded or expanded playlist to the service while keeping the track the
        // service is on. When the service already holds a different object for the same playlist,
        // the current index is carried over; when it holds another playlist, the service is left
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // Index carry-over runs only when the service's playlist is not equal to this
                // activity's playlist field.
                if (!audioServicePlaylist.equals(playlist)) {
                    // A service playing some other playlist keeps it, and this method returns
                    // without calling setPlaylist.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is set and its item matches
                    // what the service is playing; otherwise the playing item is searched for in
                    // the new playlist.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Searched first by item, then by URI, so an item rebuilt with the
                            // same address still matches; -1 if neither finds it.
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found, or that is out of range, leaves the new
                    // playlist's own current index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playing, paused or stopped state is copied so the list shows the service's
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service is bound and newPlaylist is not null, except when the
            // service holds another playlist; player type 3 is the value every call in this
            // activity gives the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist goes to the manager through a static setter before the service starts, so the
     * SAVE action writes this object to the shared file name.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent(
                "com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.action.SAVE",
                null, this,
                Radio55970_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55970_playlist.json");
        Radio55970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * The view is looked up the first time and then cached; onStop does not clear this one, unlike
     * the title view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * A white swatch means no usable swatch color, so the text color of the toolbar theme is used
     * when that theme attribute resolves, and primaryColor keeps its earlier value when it does
     * not. Any other swatch color is used as it is.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = swatchColor;
            }
        } else {
            this.primaryColor = swatchColor;
        }

        // The secondary color starts as the primary one and is derived from the toolbar theme when
        // that theme resolves.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // SRC_IN tints each control image with the primary color while keeping its shape; play,
        // pause, stop, the title and the time all get the same color.
        ImageView playControl = (ImageView)findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playControl = (ImageView)findViewById(R.id.pause);
        if (playControl != null) {
            playControl.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textControl = (TextView)findViewById(R.id.track_title);
        if (textControl != null) {
            textControl.setTextColor(this.primaryColor);
        }
        textControl = (TextView)findViewById(R.id.time_current);
        if (textControl != null) {
            textControl.setTextColor(this.primaryColor);
        }
        playControl = (ImageView)findViewById(R.id.stop);
        if (playControl != null) {
            playControl.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, then item type. Live
     * streams cannot become ringtones, and the RINGTONE type is refused on devices without
     * telephony. The work itself goes to SetRingtoneService, which reports back by the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no file to copy, so a toast names the ringtone kind that
                    // could not be set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's folder and the RingtoneManager
                        // type.
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText too, so it is saved in the instance state and compared by the
     * state receiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Displays a Toast with the specified message, creating an instance of Toast if necessary.
     * @param message The message to display in the Toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast gets the new text and is
        // shown again.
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
     * Starts one track: the playlist's current index is set, the service gets this playlist and a
     * play intent with the index, and the UI follows. Needs recyclerView from onCreate, since the
     * item is read through its adapter; nothing is sent when the adapter has no item at that index
     * or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and show the
            // service's now-playing text.
            trackTitleView = null;
            // When the service is not bound, the same intent is used to bind it, and
            // onServiceConnected refreshes the UI instead.
            if (!audioServiceBound) {
                // Bind to the audio service
                audioServiceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The pause button shows only while playing a track from this activity's playlist; in every
     * other case the play button shows, so the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the ringtone label for the specified ringtone type.
     * @param type The type of ringtone: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     * @return The label.
     */
    private String getRingtoneLabel(int type) {
        // Maps a RingtoneManager type to its label resource for user messages.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Callers only pass the three RingtoneManager types above; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The builder
     * carries the path, source, saved shuffle order, repeat OFF and owner class; the manager reads
     * the four arrays named in the extras, announces PLAYLIST_EXPANDED and saves the result to the
     * shared file.
     */
    private void startPlaylistExpand() {
        Intent svcIntent =
                new Intent("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio55970_PlaylistManager.class);
        // This is where the playlist properties are set.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio55970/radio_playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The builder's playlist is handed to the manager through a static setter before the
        // service starts, as savePlaylist does.
        Radio55970_PlaylistManager.setCurrentPlaylist(builder.build());
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55970_track_files);
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55970_track_titles);
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55970_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55970_track_types);
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55970_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not call savePlaylist.
        svcIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        // Started here and stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // in onStop.
        showRefreshSpinner();
    }

    /**
     * Updates UI elements from the current state of the audio service.
     */
    private void updatePlaybackUi() {
        // Shows nothing unless the service is bound and playing this activity's playlist, so
        // another activity's playback does not appear here.
        if (audioService == null || !isCurrentPlaylistActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is taken from the service only when the cached view was cleared, which
            // playTrack and onStop do.
            if (this.trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPos = audioService.getPosition();
            // The service reports -1 when it has no position, shown as "0:00".
            setCurrentTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
            if (audioService.isPlaying() && this.currentTimeView != null) {
                // While playing, progressUpdater runs after 1000 ms and keeps rescheduling itself
                // once a second.
                this.currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write settings screen is handled here; every result is still passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                // Respond to the result of having gone to the Permissions screen
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                        // Permission now granted, so the stored request continues to the storage
                        // permission check; without a stored request nothing happens.
                        this.setRingtoneWhenPermitted(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and asks it to play the playlist's current
            // track, or track 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Radio55970");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the selection in the list moves and the rows are redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistOrder, so a
                // saved preference takes part in the toggle.
                Playlist.ShuffleMode order = getPlaylistOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistOrder(order, getString(R.string.audio_shuffle_is_on));
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistOrder(order, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
                // playlist's mode, or OFF when there is no playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as a row with no position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Radio55970");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item;

        // Each entry uses the track index as its item id and a GROUP_ constant as its group, which
        // onContextItemSelected decodes. An invalid index gives an empty menu.
        boolean canSet = this.playlist != null && this.playlist.isValidIndex(trackIndex);
        if (canSet) {
            item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setRingtone.
            if (this.ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the track index set in onCreateItemContextMenu, and the group picks the
        // action; -1 or an unknown group goes to the superclass.
        int trackIndex = item.getItemId();
        AudioItem audioItem = null;
        if (trackIndex != -1) {
            Intent svcIntent;
            switch (item.getGroupId()) {
                // Shows the progress dialog; onPrepareDialog then starts the fetch for
                // pendingTrackInfoItem.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (this.ringtoneMenuEnabled) {
                        // System settings permission is checked first; external storage permission
                        // is checked afterwards in setRingtoneWhenPermitted.
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setRingtoneWhenPermitted(GROUP_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (this.notificationMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setRingtoneWhenPermitted(GROUP_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (this.alarmMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setRingtoneWhenPermitted(GROUP_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (this.shareMenuEnabled) {
                        // Shares the formatted label as plain text, falling back to the app name
                        // when the label is empty; a missing playlist or item gives a toast
                        // instead.
                        int errorId = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String label = formatTrackLabel(audioItem);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Queues a download and plays the track once it is cached: the play intent carries
                // the index, player type, playlist id, manager prefix, title and a PendingIntent
                // that reloads the saved playlist. Live streams and items that are not
                // downloadable are skipped.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so a request code from
                            // IdGenerator.next() that differs from earlier ones keeps this track's
                            // extras from being replaced by an older PendingIntent's.
                            int intentId = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio55970_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                            }
                            // The reload intent lets the player bring back this activity's saved
                            // playlist when it starts from the cache notification without the
                            // activity.
                            Intent loadIntent = Radio55970_PlaylistManager.createLoadIntent(this, "Radio55970_playlist.json");
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onSuccessIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (onSuccessIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // goes through a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    // Queue up the track to load
                                    audioCacheService.download(audioItem.uri, false, true, onSuccessIntent);
                                } else {
                                    // Queue up the track and play it when it's in the cache
                                    svcIntent = new Intent(
                                            "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                            audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                            onSuccessIntent);
                                    startService(svcIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Radio55970");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same checks as download-and-play, but the track is only queued, with AUTOPLAY
                // false on the intent path.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queue up the track
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                // Queue up the track
                                svcIntent = new Intent(
                                        "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Delete runs only through a bound cache service; there is no intent fallback
                // here.
                case GROUP_DELETE:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                    break;
                // Removes the cached file, through the bound service or else through a DELETE
                // intent.
                case GROUP_DELETE_DOWNLOADED_FILE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                svcIntent = new Intent(
                                        "com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Pause and stop apply only when the selected row is the current track of the
                // playlist the service is playing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // When the row is the playing track, playback stops first, then the cache status
                // goes back to NONE; other rows only reset the status. The list is redrawn when
                // something changed.
                case GROUP_STOP_AND_DELETE_DOWNLOADED_FILE:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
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
                // Play and stream both start the track, and playTrack leaves the choice of
                // streaming to the service.
                case GROUP_PLAY:
                case GROUP_STREAM:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Play", "Radio55970");
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Items without a track index belong to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * track info and refresh state, and builds or requests the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio55970_activity_title);

        // Inflate the playback controls
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from the radio_controls layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                // If inflation yields no view, the stub is hidden so it takes no space.
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the list can skip relayout when its contents
        // change.
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean trackInfoShowing = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so the playlist load below is
            // treated as it would be with track info showing.
            if (pendingTrackInfoItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a title that was actually saved is shown again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restartPending = false;

        // Don't build the playlist now if the saved one is being loaded
        if (!Radio55970_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55970_track_types, R.array.Radio55970_track_files);
            // Expandable playlists come from the manager service; the others are built right here
            // from the four resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; zero is passed instead when track
                // info was showing or being fetched.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || trackInfoShowing) {
                    maxAgeMillis = 0L;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio55970/radio_playlist_21";
                // addTracks returns the builder it works on, which is assigned back.
                builder = builder.addTracks(this, R.array.Radio55970_track_files,
                        R.array.Radio55970_track_titles,
                        R.array.Radio55970_track_descriptions,
                        R.array.Radio55970_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                // The locally built playlist is shown at once; auto play waits for the service in
                // refreshPlaylistView or onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running and its result arrives by broadcast; on a
            // fresh start the expandable flag is computed again for the menu.
            if (savedInstanceState == null) {
                // Check whether the playlist needs expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio55970_track_types, R.array.Radio55970_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running gets its spinner back.
            if (Radio55970_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display so that we can handle rotation later
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Captured so a later rotation can be compared with it.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // White means no swatch yet, so the controls take the toolbar theme's text color until
        // onToolbarSwatchReady supplies real colors.
        this.applyToolbarColors(Color.WHITE);
    }

    /**
     * Builds the two managed dialogs; their content is filled in onPrepareDialog, which the
     * framework calls before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate, since the info tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel running task
                        if (trackInfoTask != null) {
                            // Cancelling stops the task and removes the dialog, so the next
                            // request builds a new one and onSaveInstanceState no longer records a
                            // fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept for onPrepareDialog and for reading the scroll
                // position in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a recreated activity does not
                        // bring the dialog back.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Adjusts the inflated menu: share placement, and whether the refresh action exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // SHOW_AS_ACTION_ALWAYS keeps share in the action bar instead of the overflow.
        if (this.shareInActionBar) {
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

        // Only expandable playlists can be refreshed; otherwise the item is removed and the stored
        // reference cleared so the spinner methods skip it.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked against the material variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The banner is loaded again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops references before the superclass tears down the
     * activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Menu handling; handled is true for the items fully dealt with here, and the rest also reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            // Shows the no_current_track message.
            case R.id.goto_current_track:
                // Always fail because there's no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // With a track in the service, its now-playing text becomes "listening to" text unless
            // it is the no_track string, and a remote item adds its URI; without one, the
            // playlist's current item is formatted instead. An empty result falls back to the app
            // name.
            case R.id.share:
                String label = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else {
                    // An index of -1 means no current item, so the label stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        label = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;
            // The list position is saved before expanding so refreshPlaylistView can return to it
            // afterwards.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", "Radio55970");
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remember the list position
        saveListPosition();

        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the stored fields, or, for the progress dialog, starts the
     * fetch that will produce them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Radio55970.DIALOG_TRACK_INFO:
                // Filled only when the flag says the dialog is meant to be showing.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title;
                            // A missing title shows the track_has_no_title text.
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                title = this.trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }

                        // Set the artist
                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView ltv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                        // Each of the five sections (artist, album, year, stream statistics,
                        // description) hides its heading, separator line and text together when
                        // its value is null or empty.
                        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (ltv != null) {
                                ltv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (ltv != null) {
                                ltv.setText(this.trackInfoArtist);
                                ltv.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set the album
                        heading = this.trackInfoView.findViewById(R.id.album_heading);
                        line = this.trackInfoView.findViewById(R.id.album_line);
                        ltv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (ltv != null) {
                                ltv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (ltv != null) {
                                ltv.setText(this.trackInfoAlbum);
                                ltv.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set the year
                        heading = this.trackInfoView.findViewById(R.id.year_heading);
                        line = this.trackInfoView.findViewById(R.id.year_line);
                        ltv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (ltv != null) {
                                ltv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (ltv != null) {
                                ltv.setText(this.trackInfoYear);
                                ltv.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set the stream statistics
                        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        ltv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (ltv != null) {
                                ltv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (ltv != null) {
                                ltv.setText(this.trackInfoShoutcast);
                                ltv.setVisibility(View.VISIBLE);
                            }
                        }

                        // Set the description
                        heading = this.trackInfoView.findViewById(R.id.description_heading);
                        line = this.trackInfoView.findViewById(R.id.description_line);
                        ltv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (ltv != null) {
                                ltv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (ltv != null) {
                                ltv.setText(this.trackInfoDescription);
                                ltv.setVisibility(View.VISIBLE);

                                // The saved offset is applied in a posted runnable so it runs
                                // after the dialog lays out its content. This happens only when a
                                // description is shown.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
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
                }
                break;
            case Radio55970.DIALOG_TRACK_INFO_PROGRESS:
                // Chooses the fetch by item type: live streams use StreamInfoTask, assets use
                // AssetInfoTask, and other items use LocalInfoTask. Each listener ends in
                // showTrackInfo, which swaps the progress dialog for the info dialog.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    // A stream already known to give no metadata is shown at once with empty
                    // statistics instead of being queried again.
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata) {
                                    // The description is set before showTrackInfo so the dialog
                                    // gets it even when the fetch returned nothing.
                                    trackInfoDescription = item.description;
                                    showTrackInfo(item, metadata);
                                    if (metadata == null) {
                                        // A failed lookup records the URI, so the next request for
                                        // this stream takes the no-fetch branch.
                                        lastBadHtml = item.uri;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                trackInfoDescription = item.description;
                                showTrackInfo(item, (StreamMetadata)null, album, artist, year);
                            }
                        };
                        // Asset items are read from the app's assets through a file descriptor.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Relative asset paths are placed under the playlist folder:
                                // folder "radio" and URI "a.mp3" open "radio/a.mp3". An empty or
                                // missing folder leaves the URI unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // On failure the fetch is abandoned, but the info dialog still
                                // opens with the title and description through a posted runnable.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showTrackInfo(item, (StreamMetadata)null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items go to LocalInfoTask with the URI as its only argument.
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            this.trackInfoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example after cancellation, the progress dialog is
                    // removed in a posted runnable instead of being left on screen.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the GROUP_ values used as request codes in
     * setRingtoneWhenPermitted. A grant sets the ringtone for the pending track; a denial or an
     * empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted - try to write the file
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted - try to write the file
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted - try to write the file
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, a return from the background refreshes the ad and follows the
     * manager's status: an expanded playlist is expanded again, and a saved one is reloaded if it
     * is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Radio55970_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                startPlaylistExpand();
            } else if (state == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                // Load the saved playlist
                loadPlaylistIfStale(maxAgeMillis);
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
        // Marks that a configuration change is retaining this instance.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, spinner and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            // Present only while a fetch runs; onCreate restarts it from this key.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the local receivers; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made in preferences elsewhere applies on return.
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // The flag is set before bindService so a second onStart cannot bind again before the
            // connection arrives.
            audioServiceBinding = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 go with the bind.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive audio service broadcasts
        if (this.audioServiceReceiver == null) {
            // Covers every action AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive notifications when a ringtone is set
        if (this.setRingtoneReceiver == null) {
            // Ringtone result and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive notifications about the loading or expanding playlist
        if (this.playlistManagerReceiver == null) {
            // Covers every outcome PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the service's state right away when it was already bound.
        updatePlaybackUi();
    }

    /**
     * Saves, cancels and releases what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file do not overlap.
        if (this.playlistExpandable && !Radio55970_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind the audio service
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unregister audio service notifications
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone service notifications
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again later; clearing the title view makes
        // updatePlaybackUi reload the now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses any spinner and clears the deferred start flag.
        hideRefreshSpinner();
    }

    /**
     * A non-white dominant color becomes the controls' background; the vibrant color goes to
     * applyToolbarColors, where white falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        if (dominantColor != Color.WHITE) {
            this.toolbarSwatchColor = dominantColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = isCurrentPlaylistActive();
            if (!isCurrentPlaylist) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name; a missing or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Playing and Preparing stop the blinking and leave the time visible; Paused
                    // starts the blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after any state change so they show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows the service position either way; the seek bar moves only when
                // it has been found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, other
                // text is blanked unless the title already shows no_track, so the title stays
                // clear after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; an error without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of each playlist track with the files and
     * the playback state, and returns whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio55970 activity;

        /**
         * True only for a non-empty name whose file exists in the cache directory of the bound
         * cache service.
         */
        private boolean fileExists(String fileName) {
            return activity.audioCacheService != null && fileName != null && fileName.length() > 0 &&
                    new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
        }

        /**
         * Works only with both a playlist and a bound cache service. With the audio service bound
         * it also starts queued downloads and updates playing and streaming states; without it
         * only file records are fixed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With storage unmounted every file counts as missing, so stored records are
                // cleared.
                boolean canRead = isExternalStorageMounted();
                // Queued downloads start only while the network is connected.
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // The playing item is used only when the service plays this playlist;
                    // otherwise AudioItem.empty() stands as the item to compare against.
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int songIndex = 0; songIndex < count; ++songIndex) {
                        // Checked on each track so cancel(true) from onStop ends the pass quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(songIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isSameStream = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A cached record whose file is gone is marked off the device. A
                                // DOWNLOADED record not yet marked cached becomes cached when the
                                // file exists and goes back to NONE when it does not.
                                boolean isStored = item.cached;
                                if (isStored) {
                                    boolean exists = canRead && fileExists(item.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = canRead && fileExists(item.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued tracks start downloading when online, except live streams
                                // and items that are not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isSameStream) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING, or PAUSED when
                            // paused; this runs whether or not a cache record existed.
                            if (isCurrentPlaylist && isSameStream) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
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
                    // Without the audio service only the file checks run; download starts and
                    // playing states are left alone.
                    int count = activity.playlist.size();
                    for (int songIndex = 0; songIndex < count; ++songIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(songIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                boolean isStored = item.cached;
                                if (isStored) {
                                    boolean exists = canRead && fileExists(item.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = canRead && fileExists(item.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean)res;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes over playlists loaded or expanded by the manager service, starts an expansion when
     * loading fails, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the
                // playlist shown so far; a service without any playlist also counts as current.
                boolean isCurrentPlaylist =
                        (audioService != null) && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // Every load takes repeat from getRepeatMode and shuffle from getPlaylistOrder,
                // replacing whatever the file held.
                Playlist loadedPlaylist = Radio55970_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle come from preferences, replacing whatever the loaded file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Load the new playlist into the activity and do the one-time
                    // setup of the view
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back at once, so the file holds the
                    // preference modes and a fresh save time.
                    savePlaylist();
                    // A service that was playing the old copy, or had no playlist, is switched to
                    // the new object.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist makes the time blink again after the reload.
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but without a save, because the manager
                // saves after expanding.
                boolean isCurrentPlaylist =
                        (audioService != null) && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Radio55970_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Load the new playlist into the activity and do the one-time
                    // setup of the view
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was handed over.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status is acted on, by stopping the spinner; the status
                // extra must name a PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        String event = "Radio".toLowerCase() + "_event";
        return event;
    }

    /**
     * Request code for the write settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids that pick the action in onContextItemSelected.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DELETE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_STOP_AND_DELETE_DOWNLOADED_FILE = 18;
    private static final int GROUP_DELETE_DOWNLOADED_FILE = 19;
    /**
     * GROUP_RINGTONE (1), GROUP_NOTIFICATION (2) and GROUP_ALARM (3) also serve as permission
     * request codes in onRequestPermissionsResult.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Updates the seek bar and time from the service position, with -1 shown as "0:00", and
     * reposts itself after 1000 ms while the service keeps playing, so updates stop on their own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Keeps the bound service and makes the activity and the service agree on one playlist object:
     * the service's copy is adopted when it is the same playlist, and an empty service gets the
     * activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();
            // A paused track of this playlist makes the time blink right away after binding.
            if (audioService != null && isCurrentPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Initialize the playlist from the audio service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with tracks keeps its own playlist unless it is this one, in which
                // case the activity adopts the service's object; a service with no tracks gets the
                // activity's playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Reconnect to the active adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Play the selected track by sending a new Intent
                if (autoPlayTrackIndex >= 0) {
                    // Here the launch track or the first track plays without the stopped or paused
                    // check that refreshPlaylistView makes.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    restartPending = false;
                } else if (restartPending) {
                    // Playlist has been updated - start playing
                    playTrack(0);
                    restartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connection the shared cache file audio_cache.dat is selected first, then this activity's
     * cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55970_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playbackHelper = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible through timeBlinkVisible; the
     * Paused state starts the timer and the other states stop it and make the time visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility( View.VISIBLE);
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }});
}
