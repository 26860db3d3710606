/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through play, pause,
 * stop, previous and next intents, then updates its controls from the service's local broadcasts.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by the PlaylistManager service. In that case the result comes back by broadcast and is
 * read from the static getLoadedPlaylist slot. onStart binds the audio service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so broadcast-driven updates happen
 * only between those two calls. Each row's context menu offers a track or stream info dialog,
 * sharing, cache actions, and setting the track as a ringtone, notification or alarm sound after
 * write-settings and storage permission checks.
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

public class Shoutcastradio_1586611712_64f5578b64 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{

    /**
     * -1 means no theme id has been resolved yet. onCreate fills it from AppTheme.getThemeId, and
     * the value is later passed to AppTheme.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Holds the last text given to setTrackTitle. It is saved in onSaveInstanceState and restored
     * in onCreate. The audio receiver compares it with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;

    /**
     * Shows exactly one of play or pause. Pause is shown only when the caller reports playback and
     * the service is playing this activity's playlist. Example: the service plays another playlist
     * and playing is true, so isPlaying is false and the play button stays visible. The buttons
     * are looked up lazily because they live in the layout inflated from the ViewStub in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Builds "radio_event" by lowercasing the fixed word and appending the suffix.
     */
    private static String getEventName()
    {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Type of the ringtone request waiting on a permission dialog or the write-settings screen, as
     * context-menu group 1, 2 or 3. -1 means nothing is pending. The type also serves as the
     * runtime permission request code, so onRequestPermissionsResult can map it back to a ringtone
     * type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row index to apply once permission arrives. It is set and cleared together with
     * pendingPermissionType, and both return to -1 on every path that ends the request.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Second permission step, reached after write-settings access is confirmed. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, with or without a rationale dialog, and the answer
     * arrives in onRequestPermissionsResult under request code type. With the permission already
     * held it calls setAudioAs at once and clears the pending request.
     */
    private void setAudioWithStoragePermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // The pending fields are stored before the check so that the asynchronous permission
        // callbacks can still find the track.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // the button is told apart by which.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1586611712_64f5578b64.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so that a later
                                        // permission or activity result cannot apply an old track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing with back or a touch outside counts the same as
                            // declining.
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }

                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission request types 1, 2 and 3 map to ringtone, notification and alarm.
            switch (type)
            {
                case 1:
                    setAudioAs(track, RINGTONE_TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(track, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(track, RINGTONE_TYPE_ALARM);
                    break;
            }
            // The request is done, so the pending state is cleared here just as the callback paths
            // clear it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate passes
     * 86400000 ms (one day), or 0 when a track info dialog is being restored; onRestart passes one
     * day when the manager reports SAVED.
     */
    private void loadPlaylist(long minLiveMillis)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586611712_64f5578b64_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586611712_64f5578b64_playlist.json");
        // minLiveMillis travels as the MAX_AGE_MILLISECS extra. The file name must match the one
        // used by savePlaylistState and expandPlaylist so that all three work on the same file.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", minLiveMillis);
        startService(intent);
    }

    /**
     * Receives AudioService broadcasts registered in onStart. Any broadcast that arrives while the
     * service plays a different playlist is dropped at once, so another screen's playback never
     * changes this activity's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a string that is not a PlaybackState
                // name, and NullPointerException if the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets time and progress to 0:00. The blinker is stopped and the time is
                    // forced visible, since a blink may have left it invisible.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop sets the cached reference to
                    // null.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track message,
                        // so that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlayingUi also schedules progressUpdater when the service reports
                    // that it is playing.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On pause the time text starts blinking, and a later Preparing, Stopped or
                    // Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound so that the current-track state in the adapter follows the new
                // playback state. recyclerView is assigned in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and feeds both the seek bar and TimeFormatter,
                // so both show the same value. Without a seek bar only the text is updated.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. If the service is stopped
                // and the title shows something other than no_track, the title is blanked instead.
                // Example: stopped with title "Song A" and a broadcast of "Song B" gives "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the current title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED install the playlist published through
     * getLoadedPlaylist, NOT_LOADED falls back to expansion, and ERROR stops the spinner only for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist, before it is replaced. It is true when the
                // service has no playlist or already holds this one, and only then is the service
                // given the new instance below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getPlaylistMode();
                // A null result leaves the current playlist and view unchanged.
                Playlist pl = Shoutcastradio_1586611712_64f5578b64_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    // Repeat is taken from getRepeatMode and shuffle from getPlaylistMode on
                    // every load or expansion.
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    // Carries the service's current index and playback state into the new playlist
                    // before the adapter shows it.
                    syncAudioPlaylist(playlist);
                    updatePlaylistView();
                    // The freshly loaded playlist, now with the preferred modes, is written back
                    // through the SAVE action.
                    savePlaylistState();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        // The same value 3 is written to the service's playerType each time this
                        // activity hands it a playlist.
                        audioService.playerType = 3;
                    }

                    // After a reload a paused service gets its blinking time display back, just as
                    // onServiceConnected does.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so it is rebuilt from the resource arrays. This
                // ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as PLAYLIST_LOADED, but without savePlaylistState, because
                // expandPlaylist asks the manager to save after expanding.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getPlaylistMode();
                Playlist pl = Shoutcastradio_1586611712_64f5578b64_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncAudioPlaylist(playlist);
                    updatePlaylistView();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was published, so a failed hand-over
                // does not leave it running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name. When it is missing, nothing happens.
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws on a status that is not a PlaylistStatus name. Only an
                    // expansion error stops the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    /**
     * First permission step on Android M and later. After confirmation it opens the system screen
     * that grants this package write-settings access. When that screen returns with request code
     * 50, onActivityResult checks canWriteSettings and continues to the storage step.
     */
    private void setAudioWithWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Android M Permission check
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this application, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                // Request code 50 is the value onActivityResult tests for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }

        );

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and must branch on which. The cancel listener covers
        // back and touches outside, where no button callback fires.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses a single Toast, so quick repeated toggles replace its text instead of queueing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The toast is created lazily with empty text, and setText fills it on each call.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Filled from PodcastPreferences.getPlayMode in onStart. It is separate from the playerType
     * field written on the service.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Id for the track information dialog, used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int INFO_DIALOG = 2;
    /**
     * Id for the indeterminate progress dialog. Preparing it starts the info fetch for
     * pendingItem.
     */
    private static final int GET_INFO_PROGRESS = 3;

    private static boolean autoStart = true;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Describes the two outcomes of an info lookup: metadata for an item, or failure for that
     * item.
     */
    interface ItemInfoCallback
    {
        void onInfoReady(AudioItem item, StreamMetadata metadata);
        void onInfoFailure(AudioItem item);
    }

    /**
     * Dismisses the progress dialog when it was prepared with no pending item. It is posted, so it
     * runs after the dialog has been shown.
     */
    private class NoItemRunnable implements Runnable
    {
        NoItemRunnable()
        {
        }

        @Override
        public void run()
        {
            removeDialog(GET_INFO_PROGRESS);
        }
    }

    /**
     * Receives StreamInfoTask results for one live-stream item and turns every outcome into a call
     * to showTrackInfo. A failure becomes an empty metadata object.
     */
    private class StreamInfoCallback implements StreamInfoTask.Listener
    {
        Shoutcastradio_1586611712_64f5578b64 activity;
        private AudioItem parentItem;

        StreamInfoCallback(Shoutcastradio_1586611712_64f5578b64 activity, AudioItem parentItem)
        {
            this.activity = activity;
            this.parentItem = parentItem;
        }

        @Override
        public void onStreamInfo(StreamMetadata metadata)
        {
            // Null metadata counts as a failure, which ends in onInfoReady with
            // StreamMetadata.empty().
            if (metadata == null)
            {
                onInfoFailure(parentItem);
                return;
            }
            onInfoReady(parentItem, metadata);
        }

        /**
         * The comparison with StreamMetadata.empty() is by reference. A match stores the stream's
         * URI in lastBadHtml, and onPrepareDialog then skips the network lookup for that URI and
         * shows the dialog without stream status.
         */
        public void onInfoReady(AudioItem item, StreamMetadata metadata)
        {
            // Remember a stream that gave no metadata so it is not queried again.
            if (StreamMetadata.empty() == metadata && isDifferentFromLastBad(item.uri))
            {
                lastBadHtml = item.uri;
            }
            // showTrackInfo posts its work to the handler, so this callback does not need to run
            // on the UI thread.
            activity.showTrackInfo(parentItem, metadata);
        }

        /**
         * The item argument is ignored. The item this callback was built with is used instead.
         */
        public void onInfoFailure(AudioItem item)
        {
            onInfoReady(parentItem, StreamMetadata.empty());
        }
    }

    /**
     * Handles failed file-tag lookups: it only removes the progress dialog, and no info dialog is
     * shown.
     */
    private class FileInfoFailure implements Runnable
    {
        Shoutcastradio_1586611712_64f5578b64 activity;
        private AudioItem parentItem;

        FileInfoFailure(Shoutcastradio_1586611712_64f5578b64 activity, AudioItem parentItem)
        {
            this.activity = activity;
            this.parentItem = parentItem;
        }

        @Override
        public void run()
        {
            activity.removeDialog(GET_INFO_PROGRESS);
        }
    }

    /**
     * Receives tag results from AssetInfoTask or LocalInfoTask. The dialog shows album, artist and
     * year from the tags, null metadata leaves the stream status section empty, and the title
     * shown comes from the item.
     */
    private class FileInfoCallback implements TrackInfoTask.Listener
    {
        private AudioItem parentItem;

        FileInfoCallback(Shoutcastradio_1586611712_64f5578b64 activity, AudioItem parentItem)
        {
            this.parentItem = parentItem;
        }

        /**
         * The tag title is not passed on, because showTrackInfo takes its title from parentItem.
         */
        @Override
        public void onTrackInfoReady(String title, String album, String artist, String year)
        {
            showTrackInfo(parentItem, null, album, artist, year);
        }

        /**
         * Failure is handled through the handler, so the dialog is removed on the handler's
         * thread.
         */
        public void onInfoFailure(AudioItem item)
        {
            if (handler != null)
            {
                handler.post(new FileInfoFailure(Shoutcastradio_1586611712_64f5578b64.this, parentItem));
            }
        }
    }

    /**
     * True from the moment bindService is called until onStop clears it. It stops onStart from
     * binding a second time before onServiceConnected arrives, and it is not reset on connect.
     */
    private boolean bindPending = false;
    /**
     * Connects this activity to AudioService and reconciles playlists. If the service already
     * plays the same playlist, the service's instance is adopted; if the service has none, it is
     * given this one. Any pending autoplay or refresh is then started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binderService)
        {
            // The binder is expected to be a ServiceBinder. serviceRef.get() can yield null, so
            // the later steps check audioService.
            ServiceBinder binder = (ServiceBinder) binderService;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The now-playing UI is brought up to date as soon as the service is known, before any
            // playlist reconciling.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            // Three cases. The service holds the same non-empty playlist: adopt its instance,
            // keeping its index and state. The service holds none or an empty one: give it this
            // playlist. The service holds a different non-empty playlist: leave it alone.
            if (playlist != null && audioService != null)
            {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist != null && srvPlaylist.size() != 0)
                {
                    // Adopting the service's own object makes later index and mode changes in the
                    // activity affect what the service plays.
                    if (playlist.isSamePlaylist(srvPlaylist))
                    {
                        playlist = srvPlaylist;
                        audioService.playerType = 3;

                        // Autoplay is switched off on the service before any explicit playTrack
                        // below.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it receives this activity's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent comes first, and the refresh flag plays
                // track 0 otherwise. Both are cleared, so each happens at most once per request.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * These flags gate context-menu groups 1 to 4 in onCreateItemContextMenu and the matching
     * cases in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the playlist comes from the PlaylistManager instead of being built inline. It is
     * saved across recreation and governs saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view update plays track 0. onCreate sets
     * it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean configChanging;
    /**
     * Views from the inflated controls are cached lazily. trackTitleView and seekBar are set to
     * null in onStop and playTrack and found again by the setters.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so posted dialog work runs there even when a
     * task callback posts it.
     */
    private final Handler handler = new Handler();

    /**
     * Vertical scroll of the info dialog, saved and restored so that a recreated dialog opens at
     * the same place.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It survives recreation as a Parcelable, and on restore it
     * makes the playlist load with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel callbacks
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream that returned empty metadata. It is volatile, so a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by the adapter. It may be the same object the service holds after
     * onServiceConnected adopts it.
     */
    private Playlist playlist;

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the current playback, and returns whether any record changed. onPostExecute then rebinds the
     * rows. The activity field must be set before execute, because doInBackground reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Target activity. Every playlist, service and file access in the pass goes through it.
         */
        Shoutcastradio_1586611712_64f5578b64 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service, the pass changes nothing and returns
            // false.
            if (playlist != null && activity.cacheService != null)
            {
                // Storage and network state are read once per pass, so every row is judged by the
                // same snapshot.
                boolean storageMounted = isExternalStorageMounted();
                boolean online = NetworkState.isConnected();
                String url;
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // item, so no row counts as current.
                    boolean isPlaylistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = isPlaylistMatch ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.playlist.size();
                    boolean isCurrent;
                    // isCancelled is checked on each row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem activityItem = activity.playlist.getItem(i);
                        if (activityItem == null)
                        {
                            continue;
                        }
                        url = activityItem.uri;
                        // isCurrent marks the row the service is playing. It drives the status
                        // overrides after the cache checks.
                        isCurrent = activityItem.isSameAs(item);
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // The cached branch has an existing comment. The DOWNLOADED branch
                            // that follows handles an entry that finished downloading but is not
                            // yet marked on-device.
                            if (cacheItem.cached)
                            {
                                // A cached entry stays cached only while storage is mounted and while its
                                // file still exists. Otherwise its cached flag is cleared.
                                if (!(storageMounted && activity.isCacheFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setOnDevice(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry is promoted to on-device when its file
                                // exists, and reset to NONE otherwise. Either way the record
                                // changed.
                                if (storageMounted && activity.isCacheFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setOnDevice(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state comes from the cacheItem fetched above, read after the
                            // corrections made in this iteration.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only while online, and only for remote items
                            // that are not live streams.
                            if (online && state == CacheItem.CacheState.QUEUED)
                            {
                                if (activityItem.isRemote() && !activityItem.type.isLiveStream())
                                {
                                    activity.cacheService.startDownload(activityItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistMatch || !isCurrent))
                            {
                                // Example: playback moved from row 2 to row 5. Row 2 still reads
                                // PLAYING but is not current, so it is reset to STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row gets its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. This runs even when the row has no
                        // cache record yet.
                        if (isPlaylistMatch && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only file availability is checked, and no playback
                    // status is touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem activityItem = activity.playlist.getItem(i);
                        if (activityItem == null)
                        {
                            continue;
                        }
                        url = activityItem.uri;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A cached entry whose file is still present is skipped and does not
                            // count as a change.
                            if (cacheItem.cached)
                            {
                                if (storageMounted && activity.isCacheFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setOnDevice(url, false);
                            }
                            else
                            {
                                // Entries that are neither cached nor DOWNLOADED are skipped
                                // unchanged.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageMounted && activity.isCacheFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setOnDevice(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after setOnDevice or setStatus ran for this row.
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task or a pass with no
         * changes leaves the list untouched.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (isCancelled() || !changed)
            {
                return;
            }
            if (activity.recyclerView == null)
            {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    private boolean cacheBound = false;

    /**
     * Resolves the name against the cache service's directory. Example: "a.mp3" checks new
     * File(cacheDir, "a.mp3").exists(). It is false when the cache service is not bound or the
     * name is null or empty.
     */
    private boolean isCacheFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Sets up views, restores saved dialog and refresh state, and picks the playlist source. An
     * expandable playlist goes through the PlaylistManager, otherwise the playlist is built inline
     * from resources. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1586611712_64f5578b64_activity_title);

        // The controls are inflated before any button lookup, because the play, pause and stop ids
        // exist only in the inflated layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own ids such as R.id.play and
            // R.id.pause.
            musicControls.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub is hidden and the null checks below skip the
            // missing buttons.
            View controls = musicControls.inflate();
            if (controls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // This activity handles clicks for play, pause and stop, and onClick dispatches them by
        // view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view must be in the layout: setHasFixedSize runs on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is fetched only once and kept for share texts.
        if (themeColor == -1)
        {
            themeColor = AppTheme.getThemeId(this);
        }

        // True when the info dialog was showing or a fetch was underway. Either choice makes the
        // playlist load with max age 0.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The odd key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item marks a fetch that was cut short by recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation, and setTrackTitle stores it again
            // in statusText.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These three flags bring back the refresh spinner state and the menu's refresh action
            // after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // The autoplay track is read only on a fresh launch, so a recreation does not start the
        // track again. -1 means no track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A refresh is never pending right after creation. Only autoPlayTrack can start playback
        // automatically.
        refreshPending = false;
        // When the manager is already loading or expanding, that work is reused, and its broadcast
        // later delivers the playlist.
        if (!Shoutcastradio_1586611712_64f5578b64_PlaylistManager.isLoadingOrExpanding(this))
        {
            int trackTypesId = R.array.Shoutcastradio_1586611712_64f5578b64_track_types;
            int trackFilesId = R.array.Shoutcastradio_1586611712_64f5578b64_track_files;
            // isExpandable decides from the track types and files arrays whether the manager must
            // expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Playlists older than one day are reloaded.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built in memory from four parallel resource arrays
                // and shown at once. The path, source and owner match those set in expandPlaylist.
                Playlist.PlaylistExpander newPlaylist = new Playlist.PlaylistExpander(this);
                newPlaylist.path = "Shoutcastradio_1586611712_64f5578b64/radio_playlist_56";
                Playlist.PlaylistExpander result = newPlaylist
                        .addTracks(this,
                                R.array.Shoutcastradio_1586611712_64f5578b64_track_files,
                                R.array.Shoutcastradio_1586611712_64f5578b64_track_titles,
                                R.array.Shoutcastradio_1586611712_64f5578b64_track_descriptions,
                                R.array.Shoutcastradio_1586611712_64f5578b64_track_types);
                // Shuffle comes from preferences through getPlaylistMode, while repeat starts OFF
                // here whatever is saved.
                result.source = Playlist.PlaylistSource.AUTOMATIC;
                result.shuffleMode = getPlaylistMode();
                result.repeatMode = Playlist.RepeatMode.OFF;
                result.ownerClassName = getClass().getName();
                playlist = result.build();
                updatePlaylistView();
            }
        }
        else
        {
            // On a fresh launch the flags are recomputed. After recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1586611712_64f5578b64_track_types,
                        R.array.Shoutcastradio_1586611712_64f5578b64_track_files);
            }
            if (Shoutcastradio_1586611712_64f5578b64_PlaylistManager.isExpanding(this))
            {
                // Show spinning refresh in action bar
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content banner slot, and onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded and compared against lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to derive the tint from the toolbar theme.
        applyToolbarColor(-1);

    }

    /**
     * Reloads the banner into the same container when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order of lookup: the saved PLAYLIST_MODE preference, then the current playlist's mode, then
     * the service's, then SEQUENTIAL. valueOf throws if the stored string is not a ShuffleMode
     * name.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        // The audio preference file is shared with setPlaylistMode, which writes this key.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Fallbacks apply only when nothing is saved. Once a mode is stored, the preference wins
        // over the playlist.
        if (mode == null)
        {
            Playlist pl = playlist;
            if (pl != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Unlike getPlaylistMode, there is no fallback to the playlist or service: with no saved value
     * the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row index saved by saveListState in the activity's own preferences, or to row
     * 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index in
     * the activity's preferences. commit writes synchronously before onPause returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The result is -1 when no row is fully visible, for example with an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Storing 0 keeps restoreScrollPosition at a valid position.
            if (listIndex == -1) listIndex = 0;

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The state is stored by enum name, so renaming a PlaybackState constant
                        // breaks reading it back.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit blocks until the write is done, so the values are on disk before the
                    // activity can be stopped.
                    edit.commit();
                }
            }
        }
    }

    /**
     * A named preference file separate from getPreferences, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Display rotation captured in onCreate. -1 until then.
     */
    private int lastRotation = -1;

    /**
     * The flag is raised only while the activity is being recreated for a configuration change.
     * onPause lowers it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches control clicks by view id. Play, pause and stop go to the bound service; previous
     * and next go to the service only when it plays this playlist; shuffle and repeat toggle the
     * preferred modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            // Play hands this playlist to the service and then starts it with the play action.
            // Without a bound service the click does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611712_64f5578b64");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service plays another playlist, only the local current index moves. The
            // rows are rebound but no audio starts.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Without a playlist the user sees error_no_playlist.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other value becomes
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. It starts from the
            // playlist's mode, or OFF without a playlist.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, persists it as PLAYLIST_MODE, and shows msg.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated directly, so a running session switches shuffle
        // without a restart.
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null)
        {
            pl.shuffleMode = mode;
        }
        // The saved name is read back by getPlaylistMode, so it takes precedence on every later
        // load.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the local playlist, then
     * persists it as REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The service is told through setRepeatMode, while the local playlist field is assigned
        // directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * When a newly loaded playlist replaces the current one, this carries over the service's
     * current track and playback state and then hands the new playlist to the service. If the
     * service holds a different playlist, it is left untouched.
     */
    private void syncAudioPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service playlist, the new one is handed over with its own index and state.
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkState();
                // When the service's playlist equals this activity's, the index search is skipped
                // and only the playback state is copied.
                if (!current.equals(playlist))
                {
                    // A different playlist belongs to another screen, so nothing is changed.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new list.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // The item is looked up by indexOf first, then by URI. Example: the
                            // service is on item "b" at old index 3 and the new list has "b" at 4,
                            // so index 4 is used.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so that rows and controls show the service's actual state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service is bound and newPlaylist is non-null, except on the
            // early return for a different playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves scroll and track position and lowers configChanging, which covers the recreation it
     * was raised for.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();
        this.configChanging = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds, unregisters
     * the receivers and drops cached views. Each reference is set to null, so the next onStart
     * binds and registers again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Shoutcastradio_1586611712_64f5578b64_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }
        // cancel(true) may interrupt the background pass, and the isCancelled checks in its loop
        // end it.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Receivers are set to null after unregistering, because onStart registers only when the
        // reference is null.
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onStop drops these two views; setTrackTitle and the STOPPED handler look them up again.
        // updateNowPlayingUi also relies on a null trackTitleView to refresh the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists react. EXPANDED triggers a new expansion, SAVED reloads with a
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The ad refresh is tied to expandable playlists.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // Status is read from the manager, because it may have finished work while the
            // activity was stopped.
            PlaylistStatus state = Shoutcastradio_1586611712_64f5578b64_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // The EXPANDED branch returned above, so at most one manager request starts here.
            if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Publishes the current playlist in the static slot that getLoadedPlaylist reads, then starts
     * the SAVE action for the shared file name.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586611712_64f5578b64_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586611712_64f5578b64_playlist.json");
        // The static slot is set before the service starts, so the playlist is published when the
        // SAVE intent is sent.
        Shoutcastradio_1586611712_64f5578b64_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * setAudioWithWriteSettingsPermission. If access is now granted and a request is pending, the
     * flow continues to the storage check; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes go straight to the base class.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setAudioWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from setAudioWithStoragePermission. They map
     * to RINGTONE_TYPE_RINGTONE (1), RINGTONE_TYPE_NOTIFICATION (2) and RINGTONE_TYPE_ALARM (4).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array means the interaction was interrupted, so it counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            // Unrelated request codes go to the base class, and the pending request is still
            // cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * A toolbarColor of -1 means no swatch color: the controls' background stays as it is. The
     * contrast color is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastColor)
    {
        // The color is stored so the controls bar keeps the same background.
        if (toolbarColor != -1)
        {

            this.toolbarColor = toolbarColor;
            LinearLayout lo = (LinearLayout)findViewById(R.id.music_controls);
            if (lo != null)
            {
                lo.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(contrastColor);

    }

    /**
     * -1 means derive the tint from the toolbar theme's text color. If no toolbar theme resolves,
     * accentColor keeps its previous value. contrastColor becomes the theme's secondary color for
     * that accent, or the accent itself without a theme.
     */
    private void applyToolbarColor(int color)
    {
        // The theme lookup runs only in the -1 case. An explicit color is used as it is.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // Theme resource id won't be found if no toolbar theme set.
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }

        }
        else
        {
            accentColor = color;
        }
        // contrastColor starts equal to the accent, so it has a value even when no toolbar theme
        // exists.
        contrastColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // Theme resource id won't be found if no toolbar theme set.
        if (toolbarTheme != 0)
        {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Tints play, pause and stop and colors the title and time text with the accent. Views
        // that are missing are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the radio menu, keeps share always visible with an icon, and keeps refresh only
     * when an expandable playlist needs it. The refresh item is stored for the spinner methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is off the share item is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Refresh - Android spinner
        if (needRefreshAction)
        {
            // refreshItem is what start and stop RefreshAnimation expand and collapse.
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload that also receives the inflater is called.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result is true when the item was handled here. The shuffle items and an absent playlist set
     * it to false, which passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starting at true lets handled branches skip the call to super.
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.share)
        {
            String title = "";
            // The share text prefers the service's now-playing text plus the stream URI for remote
            // items. Otherwise the local current item is used, and otherwise the app name.
            if (audioService != null && audioService.hasTrack())
            {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                {
                    title = getString(R.string.listening_to, audioTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // No service track is available, so the playlist's current item gives the text
                // through buildNowPlayingText.
                AudioItem activityItem = playlist.getCurrentItem();
                title = buildNowPlayingText(activityItem);
            }
            // Fallback text when nothing above produced any.
            if (title.length() == 0)
            {
                title = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved first, because updatePlaylistView restores it after the
            // expanded playlist arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586611712_64f5578b64");
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            // Shuffle items apply the mode and still return false, so the base class also sees the
            // selection.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            result = false;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            result = false;
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            // Repeat changes need a playlist; without one the item passes on to the base class.
            if (playlist != null)
            {
                setRepeatMode(mode, getString(R.string.repeat_is_off));
            }
            else
            {
                result = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null)
            {
                setRepeatMode(mode, getString(R.string.repeating_current_song));
            }
            else
            {
                result = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null)
            {
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        // Unhandled items, and items marked false above, fall through to the base class.
        return result || super.onOptionsItemSelected(item);

    }

    /**
     * Starts an expansion from the resource arrays. It publishes a skeleton playlist with path,
     * source, modes and owner in the static slot, sends the EXPAND action with the array ids, and
     * shows the spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // Start playlist load
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1586611712_64f5578b64_PlaylistManager.class);
        // The path, source and owner match the inline build in onCreate.
        Playlist.PlaylistExpander newPlaylist = new Playlist.PlaylistExpander(this);
        newPlaylist.path = "Shoutcastradio_1586611712_64f5578b64/radio_playlist_56";
        newPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylist.shuffleMode = getPlaylistMode();
        newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        newPlaylist.ownerClassName = getClass().getName();
        // The skeleton must be published before the service starts, since that slot is what the
        // service is given to start from.
        Shoutcastradio_1586611712_64f5578b64_PlaylistManager.setLoadedPlaylist(newPlaylist.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586611712_64f5578b64_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586611712_64f5578b64_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586611712_64f5578b64_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586611712_64f5578b64_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586611712_64f5578b64_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();

    }

    /**
     * Shows playlist in the list: it creates the adapter on first use, with this activity as both
     * click and context-menu listener, or swaps in the playlist. It then restores the scroll
     * position and runs any pending autoplay or refresh play.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter, and later calls only replace its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1586611712_64f5578b64));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the data is set, so the saved row index exists.
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            boolean isNotPlaying, isSamePlaylist;
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // Example: paused on this playlist with autoPlayTrack 2, so nothing plays and the
            // request is still cleared.
            if (autoPlayTrack >= 0)
            {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isNotPlaying = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (isNotPlaying)
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the request happens at most once.
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isNotPlaying = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (isNotPlaying)
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TrackInfoCache cacheCallbacks;

    /**
     * Binds AudioService and registers the audio, ringtone and playlist receivers, each only when
     * not already active. It then refreshes the now-playing UI from whatever service state is
     * already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The play mode is read from preferences on each start.
        playerType = PodcastPreferences.getPlayMode(this);
        // The check prevents a second bind while one is pending or already connected.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // callback installs the playlists.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which matches
        // onStop setting them to null.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives, audioService may still be null, and then this does
        // nothing.
        updateNowPlayingUi();

    }

    /**
     * Brings the title, time and buttons up to date from the service. It does nothing without a
     * service or when the service plays another playlist.
     */
    private void updateNowPlayingUi()
    {
        if (audioService == null || !isPlayingThisPlaylist())
        {
            return;
        }

        // Without a track the time shows 0:00 and only the buttons are updated.
        if (audioService.hasTrack())
        {
            // The title is fetched only when the cached view is null, as happens after onStop or
            // playTrack.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // -1 means no known position, shown as "0:00".
            String text = position != -1 ? TimeFormatter.format(position) : "0:00";
            setTimeText(text);
            // While playing, progressUpdater starts after 1000 ms and keeps posting itself.
            if (audioService.isPlaying() && timeCurrentView != null)
            {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }
        // The buttons follow the service's actual playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Makes index current in the playlist and asks the service to play it. It binds first if no
     * connection exists. It returns early when the adapter has no item at index, after the local
     * index has been set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The row comes from the adapter, so an index beyond the adapter's list stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem activityItem = adapter != null ? adapter.getItem(index) : null;
        // Nothing is sent to the service without a valid row.
        if (activityItem == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off on the service before the explicit play intent.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi fetch the new track's title.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // finishes the UI update.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Used for stream lookups, where tags give no album, artist or year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * Clears the in-flight fetch, then posts the dialog work to the handler so it runs on the
     * handler's thread even when called from a task callback. A file's tags give the album, artist
     * and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year)
    {
        // The pending fetch is cleared at once, so a later save does not bring it back.
        pendingItem = null;
        infoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_INFO_PROGRESS);
                    // No stream status is shown: only the item's title, with the status section
                    // hidden because its text is empty.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else
                    {
                        // The platform line separator is used between the title and the song.
                        String eol = System.getProperty("line.separator");
                        // Example: "Radio One" with song title "Song X" gives "Radio One", a blank
                        // line, then "Song X". An empty song title leaves the item title alone.
                        infoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
                        // Five lines of stream status: online when `status` is nonzero, current
                        // and unique listeners, peak, maximum, and bitrate.
                        infoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // onPrepareDialog.
                    infoArtist = artist;
                    infoAlbum = album;
                    infoYear = year;
                    infoDescription = item.description;
                    // Each new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the created dialog, and onPrepareDialog fills it from
                    // these fields.
                    showDialog(INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: lastBadHtml is "A", so
     * "A" gives false and "B" gives true. A null URL gives false.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        if (url != null && !url.equals(lastBadHtml))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Category reported with analytics for this activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1586611712_64f5578b64_activity_title);
    }


    /**
     * Asks the shared parentChecker, with this activity and the "material" tag.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Track to start automatically, read from the launching intent. -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves the fetch, dialog and spinner state under the same keys onCreate reads. The dialog
     * scroll is read from the live view only while it is showing; otherwise TrackInfoScrollY is
     * not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved, and onCreate treats its presence as a fetch in progress.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The odd key matches the one read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is taken from the dialog's scroll view, so a recreated dialog opens at the
        // same offset.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved even when no dialog is showing.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set when a spinner is requested before the menu exists. onCreateOptionsMenu starts it once
     * the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps a refresh item. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item, or null when the menu is absent or has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view to show the spinner. Without a menu item it only sets
     * startProgressWhenReady, so the spinner starts when the menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean action = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            action = false;
        }
        startProgressWhenReady = action;
    }

    /**
     * Collapses the spinner if present, and always clears the deferred-start flag so a later menu
     * build does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the time view lazily, and does nothing when the layout lacks it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives even without a view and is
     * saved in onSaveInstanceState.
     */
    private void setTrackTitle(String text)
    {
        // The text is recorded even when no title view exists yet.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Connects to AudioCacheService and selects its cache files. The shared file is selected
     * first, and this activity's own file is merged into it afterwards.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binderService)
        {
            ServiceBinder binder = (ServiceBinder) binderService;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selection happens before the merge, so merging works on the shared cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1586611712_64f5578b64_cache.dat");
        }

        // The bound flag and cacheCallbacks are cleared, while cacheService keeps its reference.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * Bound audio service, or null before connection and after onDestroy. Most UI paths test it
     * first.
     */
    private AudioService audioService;
    /**
     * Bound cache service. Context-menu actions fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Current cache sync pass, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Each tick flips the time view's visibility, making it blink while paused. stop() alone does
     * not restore visibility, so callers set VISIBLE after stopping.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // The visibility follows toggleVisible and the flag is then flipped, so ticks
                // alternate.
                timeCurrentView.setVisibility(toggleVisible ? View.VISIBLE : View.INVISIBLE);
                toggleVisible = !toggleVisible;
            }
        }
    });
    /**
     * Starts false, so the first visibility applied is INVISIBLE.
     */
    private boolean toggleVisible = false;

    /**
     * Reads the service position, updates the seek bar and time text, and posts itself again after
     * 1000 ms while the service is playing. The chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 means no position, shown as "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repost uses the seek bar's queue, so the next tick runs on the UI
                    // thread.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the text is updated and the time view carries the
                    // repost.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * INFO_DIALOG is filled from the saved info fields, and each section is hidden when its text
     * is empty. GET_INFO_PROGRESS starts the lookup for pendingItem: a stream query for live
     * streams, asset tags for assets, local tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // All five sections follow the same pattern of heading, divider line and text, which are
        // shown together or hidden together.
        if (id == INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty title gets the track_has_no_title placeholder.
                    text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year come only from file tags, so they are hidden for streams.
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                // Album uses the same show-or-hide rule as artist.
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                // Filled only for streams with metadata, as five lines built in showTrackInfo.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                // Description comes from the playlist item.
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored only in the description branch, and is posted so
                        // it runs after layout when the content height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved offset is applied on the next pass of the message loop,
                            // after layout.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_INFO_PROGRESS)
        {
            // Without a pending item the progress dialog is just dismissed.
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried over the network for stream status. Other items are
                // read for file tags.
                if (item.type.isLiveStream())
                {
                    // Streams that failed before are not queried again.
                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Kept so that cancelling the progress dialog can stop this task.
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // A stream that failed before skips the query, and its dialog opens with
                        // no status section.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Marked pending before the task starts, so recreation can resume the lookup.
                    pendingItem = item;
                    FileInfoCallback callback = new FileInfoCallback(this, item);
                    // Assets are opened through the AssetManager. Other items go by URI to
                    // LocalInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String url = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException for a missing asset. Compressed assets
                            // also fail here, since openFd needs an uncompressed file.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            // On failure the lookup state is cleared and the progress dialog
                            // removal is posted.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new FileInfoFailure(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read from the item's URI.
                        LocalInfoTask task = new LocalInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Posting lets the progress dialog finish showing before it is removed.
                if (handler != null)
                {
                    handler.post(new NoItemRunnable());
                }
            }
        }

    }

    /**
     * Creates each dialog once. INFO_DIALOG keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. The progress dialog's cancel stops the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case INFO_DIALOG:
                // The inflated view is kept in a field, because later preparation and state saving
                // read it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_INFO_PROGRESS:
                // An indeterminate progress dialog. Its lookup is started from onPrepareDialog,
                // not here.
                dialog = new ProgressDialog(this);
                ProgressDialog pr = (ProgressDialog) dialog;
                pr.setMessage(getString(R.string.getting_track_info));
                pr.setIndeterminate(true);
                pr.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog, so it is rebuilt the
                        // next time it is shown.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_PROGRESS);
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are row indexes from onCreateItemContextMenu, and -1 means an item not built by
        // this activity.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean refresh = false;
        AudioItem activityItem;
        // The group id picks the action, using the same numbers that onCreateItemContextMenu
        // assigns.
        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm first need write-settings access, then storage
            // permission, and each path ends in setAudioAs with the matching type.
            case 1: // ringtone
                if (ringtoneAllowed)
                {
                    // With write-settings access already granted, the dialog step is skipped.
                    if (canWriteSettings())
                    {
                        setAudioWithStoragePermission(1, position);
                    }
                    else
                    {
                        setAudioWithWriteSettingsPermission(1, position);
                    }
                }
                break;


            case 2: // notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithStoragePermission(2, position);
                    }
                    else
                    {
                        setAudioWithWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm ringtone
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithStoragePermission(3, position);
                    }
                    else
                    {
                        setAudioWithWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Sharing builds a text/plain intent from the row's title, tags and URI.
            case 4: // share
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        activityItem = playlist.getItem(position);
                        if (activityItem != null)
                        {
                            // buildNowPlayingText formats the row; an empty result falls back to
                            // the app name.
                            String title = buildNowPlayingText(activityItem);
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: only remote items that are not live streams qualify. A
            // PendingIntent that plays the row once downloaded is given to the cache service.
            case 11: // download and play
                if (playlist == null)
                {
                    break;
                }
                activityItem = playlist.getItem(position);
                // Local items and live streams are ignored.
                if (activityItem == null || (!activityItem.isRemote() || activityItem.type.isLiveStream()))
                {
                    break;
                }
                // Every PendingIntent gets its own request code from IdGenerator, so two rows do
                // not share one.
                int requestCode = IdGenerator.next();
                Playlist pl = this.playlist;
                String activityTitle = activityItem.title;
                Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                if (pl != null)
                {
                    // The playlist id, manager prefix and reload intent let the play intent
                    // restore the playlist later.
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", pl.id);
                }
                // The key prefix identifies this playlist's manager to the receiving service.
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1586611712_64f5578b64_PlaylistManager.getKeyPrefix());
                if (activityTitle != null && !activityTitle.isEmpty())
                {
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", activityTitle);
                }
                // A load intent for the same file name, wrapped in its own PendingIntent.
                Intent loadPlaylistIntent = Shoutcastradio_1586611712_64f5578b64_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1586611712_64f5578b64_playlist.json");
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                // The play request is started by whoever fires this PendingIntent.
                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent ends the action with an error toast.
                if (pi == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // autoplay data is sent to the cache service.
                if (cacheService != null)
                {
                    cacheService.download(activityItem.uri, false, true, pi);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", activityItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pi);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611712_64f5578b64");
                break;
            // Download only: the bound service starts it directly; otherwise a DOWNLOAD intent
            // with autoplay off is started after the switch.
            case 12: // download without autoplay
                if (playlist == null)
                {
                    break;
                }
                activityItem = playlist.getItem(position);
                if (activityItem == null || !activityItem.isRemote() || activityItem.type.isLiveStream())
                {
                    break;
                }
                // The intent is only built here, and the common startService after the switch
                // sends it.
                if (cacheService == null)
                {
                    intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", activityItem.uri);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                }
                else
                {
                    cacheService.startDownload(activityItem.uri);
                }
                break;
            // Cancelling a queued download needs a bound cache service.
            case 13: // cancelqueued
                if (playlist == null || cacheService == null)
                {
                    break;
                }
                activityItem = playlist.getItem(position);
                if (activityItem == null)
                {
                    break;
                }
                cacheService.cancelDownload(activityItem.uri);
                break;
            // Both play groups start the row through playTrack and log a play event.
            case 14: // play
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611712_64f5578b64");
                break;
            case 16: // pausestream
                // Pause and stop act only when this row is the service's current item in the same
                // playlist, and the intent is sent after the switch.
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17: // stop stream
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // Clears the row's cache status. If the row is currently playing, playback is stopped
            // first so its state is not left as PLAYING.
            case 18: // cache
                if (audioService != null && playlist != null)
                {
                    boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                    // ready requires the same playlist and this row current.
                    boolean ready = sync && playlist.isCurrentIndex(position);
                    if (ready)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback stops before the status reset, so the row does not show as
                        // playing with no cache record.
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        // Without playback of this row, only the status is reset.
                        cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
                break;
            // Delete goes to the bound cache service when there is one, and otherwise as a DELETE
            // intent started after the switch.
            case 19: // deletemedia
                if (playlist == null)
                {
                    break;
                }
                activityItem = playlist.getItem(position);
                if (activityItem == null)
                {
                    break;
                }
                if (cacheService == null)
                {
                    intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", activityItem.uri);
                }
                else
                {
                    cacheService.delete(activityItem.uri);
                }
                break;
            // Info: the row becomes pendingItem and the progress dialog opens, and onPrepareDialog
            // then starts the lookup.
            case 6: // infodialog
                if (playlist == null)
                {
                    break;
                }
                activityItem = playlist.getItem(position);
                if (activityItem == null)
                {
                    break;
                }
                // It must be set before showDialog, because onPrepareDialog reads it at once.
                pendingItem = activityItem;
                showDialog(GET_INFO_PROGRESS);
                break;
            default:
                return super.onContextItemSelected(item);

        }
        // Sends the single service intent that some branches build, after the switch.
        if (intent != null)
        {
            startService(intent);
        }

        // Every handled group reports consumption, even when a guard skipped the action.
        return true;
    }

    /**
     * Formats a row for sharing. The title comes first, then a bracket with artist, album and
     * year, then the URI for remote items. Without a title the URI alone is used. The result is
     * always wrapped in listening_to. Example: "Song", artist "Band", year "1999", local gives
     * "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem activityItem)
    {
        String title = "";
        if (activityItem != null)
        {
            String activityTitle = activityItem.title;
            if (activityTitle != null && activityTitle.length() > 0)
            {
                String artist = activityItem.artist;
                String album = activityItem.album;
                String year = activityItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = activityTitle;
                // The bracket is added only when at least one tag is present, and its fields are
                // separated by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " " + "(";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items get their URI appended after a space.
                if (activityItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + activityItem.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used, and an empty URI leaves the text empty.
                String url = activityItem.uri;
                if (url != null && url.length() > 0)
                {
                    title = activityItem.uri;
                }
            }
        }
        // Always passed through listening_to, so the caller receives the formatted sentence.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Builds a row's context menu. Each group id matches a case in onContextItemSelected, and the
     * item id carries the row index. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // No menu entries are added without a playlist or for an index outside it.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires isNotGsmPhone to be true.
        if (ringtoneAllowed && isNotGsmPhone())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true when the device reports a phone type other than NONE, or when no
     * TelephonyManager is available. Example: a device reporting PHONE_TYPE_NONE gives false.
     */
    private boolean isNotGsmPhone()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // PHONE_TYPE_NONE is the one value that makes this false.
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist as this one. Most UI updates
     * are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative indexes are ignored; any other row plays at once and logs a play event.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586611712_64f5578b64");

    }

    /**
     * Ringtone type values sent to SetRingtoneService. Context group 1 maps to 1, 2 to 2, and 3 to
     * 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;


    /**
     * Below Android M there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // From M on, the system tracks whether this package may change settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);

        }
        return result;

    }

    /**
     * True only for the MEDIA_MOUNTED state. Read-only and unmounted storage count as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Label for the toast shown when a ringtone cannot be set. Only the three type values are
     * accepted.
     */
    private String getRingtoneTypeLabel(int type)
    {
        switch (type)
        {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            // Any other value throws IllegalArgumentException, so callers must pass one of the
            // three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Sends the row to SetRingtoneService with its folder and type, after checking mounted
     * storage, a valid index, a non-live item and, for ringtones, telephony. Each failed check
     * shows a toast.
     */
    private void setAudioAs(int index, int type)
    {
        // Storage is checked first, before the playlist is even read.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if (item != null)
            {
                // Live streams can't be set.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone cannot be set when isNotGsmPhone is false. Notification and alarm
                // sounds are still allowed.
                if (!isNotGsmPhone() && type == RINGTONE_TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item travels as an extra together with the playlist folder, so the service
                // can locate the file.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initial tints, replaced by applyToolbarColor.
     */
    private int accentColor = 0xdfffffff;
    private int contrastColor = 0xdfffffff;
    /**
     * Toolbar color from the last swatch. onToolbarSwatchReady stores it only when it is not -1.
     */
    private int toolbarColor;
}
