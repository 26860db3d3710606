/*
 * An Android activity that lists the tracks of one radio playlist and drives playback through a
 * bound AudioService, with an AudioCacheService for downloads. onCreate either builds the playlist
 * from resource arrays or asks a playlist manager service to load or expand it. The manager, the
 * audio service and the ringtone service answer through local broadcasts, which the inner
 * receivers turn into playlist swaps and UI updates. onStart binds the audio service and registers
 * the receivers, and onStop undoes both. The playlist field is the shared state: service callbacks
 * and manager broadcasts replace it, and it is handed back to the service before playback starts.
 * A ringtone request is held in pendingRequestCode and pendingItemIndex while the permission
 * dialogs and the settings screen run.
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

/**
 * The activity is its own click listener, track-click listener and context-menu listener, so
 * refreshPlaylistView passes this three times to the PlaylistAdapter. The playback controls are
 * wired to onClick in onCreate.
 */
public class Shoutcastradio_1586613444_b0e9937a7a extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * -1 means the theme has not been looked up yet. onCreate fills it from AppTheme.getThemeId,
     * and it is used to get the app name for the fallback share text.
     */
    int themeId = -1;
    // static variables
    private static boolean autoStart = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    // instance variables
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode. This is separate from the int
     * playerType field set to 3 on the service throughout the class.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Stored only when onToolbarSwatchReady gets a value other than -1, and then painted behind
     * the music controls.
     */
    private int swatchColor;
    /**
     * Mirrors the title text last set through setTitleText, even when the view is missing. The
     * receiver compares it with the no_track string, and it is saved and restored with the
     * instance state.
     */
    private String statusText;

    // widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the last one instead of making a new Toast.
     */
    private Toast toast = null;
    /**
     * Assigned in onCreate before anything else reads it; many methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used only for scrolling: saveListState reads the first fully visible row and
     * restoreScrollPosition scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
     * Expanding it as an action view shows refresh progress.
     */
    private MenuItem refreshMenuItem;

    // theme colors
    private int accentColor = -536870913;
    /**
     * Both colors start with the same fixed value until applyThemeColor replaces them; onCreate
     * calls it with -1 to resolve the colors from the theme.
     */
    private int primaryColor = -536870913;

    // services
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between onServiceConnected and onStop (or a disconnect). playTrack binds again when it
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is started so onStart does not call bindService again while the connection
     * is still pending. onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Tracks the cache connection the same way serviceBound tracks the audio one.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and null before that; almost every
     * method checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each of these three receivers is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so they are never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // activity state
    private boolean configChanging;
    /**
     * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) while permission
     * dialogs are open; -1 means nothing is pending. onRequestPermissionsResult and
     * onActivityResult read it back.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item waiting to become a ringtone, paired with pendingRequestCode; -1
     * means none.
     */
    private int pendingItemIndex = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache playlistRequest;
    /**
     * Cancelled and nulled in onStop so a sync run cannot outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Feature switches for the track context menu. With these values only Share is added, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the Share options item is forced onto the toolbar with an icon; when false it is
     * removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Whether the track list must be expanded by the playlist manager rather than built directly
     * from resources. It decides the path onCreate takes, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is known.
     */
    private boolean progressStartPending;
    /**
     * Keeps the Refresh options item; it is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on every blink tick so the time label alternates between visible and invisible while
     * paused.
     */
    private boolean timeVisible = false;
    /**
     * When true, the first track plays once both the service and the playlist are ready. Both
     * places that honor it reset it to false.
     */
    private boolean pendingRefresh;
    /**
     * Created on the thread that builds the activity; task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // intent properties
    private int autoPlayTrack = -1;

    // Builds the share text for a track
    private String describeTrack(AudioItem item)
    {
        // The text starts empty, so a null item, or one with neither title nor URI, passes an
        // empty string to the listening_to format.
        String text = "";

        // nothing to copy if there's no track info
        if (item != null)
        {
            String trackTitle = item.title;

            // With a title, metadata is added in parentheses; without one, only the URI is used.
            if (trackTitle != null && trackTitle.length() > 0)
            {
                StringBuilder sb;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveTrackInfo =
                    ( trackArtist != null && trackArtist.length() > 0 );
                boolean haveAlbumInfo =
                    ( trackAlbum != null && trackAlbum.length() > 0 );
                boolean haveYearInfo =
                    ( trackYear != null && trackYear.length() > 0 );

                text = trackTitle;

                // Worked example: title "Song", artist "Band", album "LP" and year "1999" give
                // "Song (Band, LP, 1999)"; with only artist and year it is "Song (Band, 1999)".
                if (haveTrackInfo || haveAlbumInfo || haveYearInfo) {
                    text = trackTitle + " (";

                    if ( haveTrackInfo )
                    {
                        text += trackArtist;

                        if ( haveAlbumInfo )
                        {
                            text += ( ", " + trackAlbum );
                        }

                        if ( haveYearInfo )
                        {
                            sb = new StringBuilder();
                            sb.append(text);
                            sb.append(", ");
                            sb.append(trackYear);
                            text = sb.toString();
                        }
                    }
                    else if ( ( haveAlbumInfo ) )
                    {
                        text += trackAlbum;

                        if ( haveYearInfo )
                        {
                            sb = new StringBuilder();
                            sb.append(text);
                            sb.append(", ");
                            sb.append(trackYear);
                            text = sb.toString();
                        }
                    }
                    else if ( haveYearInfo )
                    {
                        sb = new StringBuilder();
                        sb.append(text);
                        sb.append(trackYear);
                        text = sb.toString();
                    }

                    text += ")";
                }

                // Remote items have their URI appended after a space, so the share text carries
                // the stream address.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // An untitled item is described by its URI alone, with no parentheses.
                String trackUrl = item.uri;

                if (trackUrl != null && trackUrl.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. With storage permission
     * already granted, setRingtone runs at once; otherwise the system request carries the same
     * code back to onRequestPermissionsResult. The pending fields are set first so that later
     * callback can find the item.
     */
    private void startRingtoneSetup(
        int requestCode,
        int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog goes first and the
            // permission request is made only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // showConfirmDialog hands this one listener to both buttons, so the
                            // switch on which tells OK from Cancel.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // proceed with the operation
                                    ActivityCompat.requestPermissions(Shoutcastradio_1586613444_b0e9937a7a.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request, so a later permission
                                    // or settings result cannot act on this item.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog with back or an outside touch ends the request
                            // the same way as Cancel.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Each code maps to its RingtoneManager type; any other code does nothing apart from
            // clearing the pending fields below.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished here, so the pending fields go back to -1 just as they do
            // after the permission callback.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // tasks
    //
    // Updates the cache state of each playlist item
    //
    final class CacheSyncTask extends AsyncTask
    {
        // calling activity
        Shoutcastradio_1586613444_b0e9937a7a activity;

        /**
         * Runs on a background thread. It walks the playlist, matches each item's cache entry
         * against the files on disk and against the service's playback state, and returns a
         * Boolean that is true when any entry was changed. It does nothing and returns false
         * unless both the playlist and the cache service are present.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage is checked once per run, and the result is used for every item.
                boolean storageMounted = isExternalStorageMounted();
                // isNetworkTypeWifi holds NetworkState.isWifi(). Below, it only gates
                // resuming QUEUED downloads.
                boolean isNetworkTypeWifi = NetworkState.isWifi();

                // With the audio service bound, playback states are reconciled as well. Without
                // it, the else branch only checks files on disk.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty(), so no local item counts as current.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so items added during the run are not visited.
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < size && ( !isCancelled() ); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // An item counts as current when it matches the service's current
                            // item; in the other-playlist case it is compared with
                            // AudioItem.empty().
                            boolean current = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                CacheItem.CacheState state;
                                boolean cacheFileExists;

                                // A kept file is confirmed on disk only while storage is mounted.
                                // When it is not, cacheFileExists is false, so the keep flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    // A missing file name, an empty name, unmounted storage or a
                                    // missing file all count as not on disk.
                                    cacheFileExists = storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is confirmed in one of two ways: it is
                                    // flagged on device when the file is there, or reset to NONE
                                    // when it is gone. Both count as a change.
                                    cacheFileExists = storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // continue downloading any items in the QUEUED state
                                state = cacheItem.state;

                                // A queued download resumes only on Wi-Fi, and only for a
                                // downloadable item that is not a live stream.
                                if (isNetworkTypeWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                // stop items that are no longer playing
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !current) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // set states based on playback state
                            if (isCurrentPlaylist && current) {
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
                } else
                {
                    // Without the audio service only the disk check runs: there is no queue resume
                    // and no playback state.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && ( !isCancelled() ); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean cacheFileExists;

                                if (cacheItem.cached) {
                                    cacheFileExists = storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileExists = storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (cacheFileExists) {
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
            } else if (activity.playlist != null)
            {
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the run was not cancelled and
         * something changed, so unchanged rows are not rebound for nothing.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;

            if (!isCancelled() && (changed) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into title, time, seek bar and play/pause button updates,
     * then redraws the list so the row state icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            // only process intent if this player is active
            action = intent.getAction();

            // This check comes before the action test, so while the service plays another playlist
            // every broadcast is ignored, errors included.
            if (!isPlayingCurrentPlaylist())
                return;

            if ( "com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName;
                AudioService.PlaybackState state;
                int playerType;

                stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                playerType = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or does not name a
                // PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button, takes the title from the service, stops
                    // the time blinking with the label left visible, and resets the time to 0:00.
                    case Preparing:
                        if ( audioService != null )
                            setTitleText(audioService.getNowPlayingText());
                        updateControlButtons(true);

                        if ( ( blinkTimer != null ) && ( timeCurrentView != null ) )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if ( ( blinkTimer != null ) && ( timeCurrentView != null ) )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts the time blinking; the receiver
                    // stops it again on the next Preparing, Playing or Stopped.
                    case Paused:
                        updateControlButtons(false);
                        if ( (blinkTimer != null) ) { blinkTimer.start(); }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControlButtons(false);

                        if ( ( blinkTimer != null ) && ( timeCurrentView != null ) )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already shows the no_track
                        // text, which is left in place.
                        if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                            setTitleText("");

                        break;

                    default:
                        break;
                }

                // recyclerView comes from onCreate and is used without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action) )
            {
                int position;

                if ( seekBar != null )
                {
                    // The position defaults to 0 when the extra is missing and is shown through
                    // TimeFormatter whether or not the seek bar exists.
                    position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ( "com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String nowPlayingText;

                nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. A real title that arrives while the
                // service is stopped is blanked, unless no_track is already on screen.
                if ( ( nowPlayingText == null ) ||
                    ( nowPlayingText.length() == 0 ) )
                    nowPlayingText = getString(R.string.no_track);
                else if ( (audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) )
                {
                    // Don't show info about a track that's already stopped
                    if ( (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)) )
                        nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ( "com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action) )
            {
                // Do nothing
            }
            else if ( "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action) )
            {
                String errorMsg =
                    intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");

                if ( errorMsg != null )
                {
                    // A null message leaves the title as it was.
                    setTitleText(errorMsg);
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
            String action;

            action = intent.getAction();

            if ( "com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the local one, a
     * missing saved playlist starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if ( "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                boolean shouldPlay;

                // Computed before the swap: the new playlist is handed to the service when the
                // service has no playlist or holds the one being replaced.
                shouldPlay = ( audioService != null ) &&
                    ( ( audioService.getPlaylist() == null ) ||
                    ( audioService.getPlaylist().isSamePlaylist(playlist) ) );

                // Loaded playlists start with the repeat mode from getRepeatMode, and their shuffle
                // mode comes from getPlaybackMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Replace current playlist with loaded one
                Playlist loadedPlaylist = Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.getLoadedPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the list is redrawn, so the service's
                    // current index and state are carried into the new playlist first.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved again right away, which writes the repeat and
                    // shuffle modes just applied to it.
                    savePlaylist();

                    if ( shouldPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The UI is refreshed, and the time starts blinking when the service is paused
                    // on this playlist, as onServiceConnected does.
                    Shoutcastradio_1586613444_b0e9937a7a.this.updatePlaybackUi();

                    if ( (audioService != null) &&
                        ( isPlayingCurrentPlaylist() ) )
                    {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if ( blinkTimer != null ) { blinkTimer.start(); }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // With no usable saved playlist, the list is rebuilt from resources; the reply
                // comes back as PLAYLIST_EXPANDED.
                startPlaylistExpansion();
            }
            else if ( "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same swap as PLAYLIST_LOADED, but with no save here: startPlaylistExpansion
                // already asked the manager to save after expanding.
                boolean shouldPlay;

                shouldPlay = ( audioService != null ) &&
                    ( ( audioService.getPlaylist() == null ) ||
                    ( audioService.getPlaylist().isSamePlaylist(playlist) ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Replace current playlist with loaded one
                Playlist loadedPlaylist = Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.getLoadedPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if ( shouldPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist was returned.
                hideRefreshProgress();
            }
            else if ( "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String statusString;

                statusString = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");

                if ( statusString != null )
                {
                    // Only ERROR_EXPANDING needs action here: it stops the refresh spinner. The
                    // status string must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when the service is not bound or no playlist is given.
        if ( ( audioService != null ) && ( newPlaylist != null ) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null )
            {
                Playlist.checkState();

                // When the service holds a list other than the activity's current playlist field,
                // and that list is not the same playlist as the new one, the method returns early
                // and the service keeps what it is playing.
                if ( !servicePlaylist.equals(playlist) )
                {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                        return;

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an object
                    // and then by URI. Example: service index 4, but its item is at 2 in the new
                    // list, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();

                    if ( ( index == -1 ) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if ( serviceItem != null )
                        {
                            index = newPlaylist.indexOf(serviceItem);

                            if ( index == -1 )
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state, so paused or playing rows
                // stay marked after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            // The new playlist is installed even when the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a two-button confirmation dialog. The same click listener handles OK and Cancel, and
     * the cancel listener handles back or an outside touch.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The play button shows unless the service is playing this activity's playlist; the pause
     * button shows in exactly the opposite case. Both buttons are looked up lazily because onStop
     * drops view references.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        boolean showingPlay = ( !isPlaying || !isPlayingCurrentPlaylist() );

        // Show play or pause, depending on the playback state
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
        {
            if ( showingPlay )
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            if ( showingPlay )
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewTrack(String url)
    {
        boolean newTrack = ( ( url != null ) && !url.equals(lastBadHtml) );
        return newTrack;
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState can still save
     * it.
     */
    private void setTitleText(String statusText)
    {
        this.statusText = statusText;
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(statusText);
    }

    /**
     * On Android 6 and later, writing system settings needs the user to grant it on a system
     * screen. The screen is opened with request code 50, and onActivityResult picks the stored
     * request up again from there.
     */
    private void requestWriteSettings(
        int requestCode,
        int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // proceed with the operation
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is scoped to this app by its package URI.
                            intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * On connect, the activity adopts the service and reconciles playlists. An empty service gets
     * the local playlist with auto-play off. A service holding the same playlist has its copy
     * taken over locally. A service playing another playlist is left alone. After that, any
     * pending auto-play or refresh track is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // bindPending is left set once connected; serviceBound is what onStop checks before
            // unbinding.
            serviceBound = true;

            // Display status information
            Shoutcastradio_1586613444_b0e9937a7a.this.updatePlaybackUi();

            // Blink the time counter if we are paused
            if ( ( audioService != null ) &&
                 ( Shoutcastradio_1586613444_b0e9937a7a.this.isPlayingCurrentPlaylist() ) )
            {
                if ( audioService.getState() == AudioService.PlaybackState.Paused )
                {
                    if ( blinkTimer != null ) { blinkTimer.start(); }
                }
            }

            if ( playlist != null && audioService != null )
            {
                Playlist newPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given the local list; autoPlay
                // is turned off so the service does not start playing on its own.
                if ( ( newPlaylist == null ) ||
                    ( newPlaylist.size() == 0 ) )
                {
                    // Send the new list to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if ( playlist.isSamePlaylist(newPlaylist) )
                {
                    // Just copy over the new playlist information and sync
                    // our local copy with it
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // If we are auto-playing, play the track now
                if ( autoPlayTrack >= 0 )
                {
                    // Play the selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                // Play the first track if a refresh is pending
                else if ( pendingRefresh )
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        // Called when the service connection is lost; clearing serviceBound makes the next
        // playTrack bind again.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is loaded: the "audio_cache.dat" index is selected first, then
     * this activity's own cache file is merged. The two calls run in that order on every connect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the audio cache index
            audioCacheService.selectCache("audio_cache.dat");
            // Load the audio cache from disk
            audioCacheService.mergeCache("Shoutcastradio_1586613444_b0e9937a7a_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The pending playlist request is dropped along with the connection.
            playlistRequest = null;
        }
    };

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // After the base class's delayed-load step, the banner goes into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource.
        String[] array =
            this.getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1586613444_b0e9937a7a_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared themeChecker whether the "material" parent can be reached from here.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Each tick shows the time label when timeVisible is true and hides it when false, then flips
     * the flag. Callers that stop the timer set the label VISIBLE themselves, because stopping can
     * leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if ( timeCurrentView != null )
                {
                    timeCurrentView.setVisibility(
                        ( timeVisible ? View.VISIBLE :
                        View.INVISIBLE ));
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    /**
     * The time label is looked up lazily since onStop drops view references; a missing view is
     * ignored.
     */
    private void setTimeText(String text)
    {
        if ( timeCurrentView == null )
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if ( timeCurrentView != null )
            timeCurrentView.setText(text);
    }

    /**
     * Plays a track by its index in the adapter. It sets the local index, hands the playlist to
     * the service and starts the service's play action with that index. Nothing is sent when the
     * adapter has no item at that index or the service is not bound yet.
     */
    private void playTrack(int itemIndex)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, not from the playlist field, so the index must be
        // valid for the list being shown.
        AudioItem item = ( adapter != null ? adapter.getItem(itemIndex) : null );

        if ( ( item != null ) && ( audioService != null ) )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                              null,
                                              this,
                                              audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemIndex);

            startService(serviceIntent);

            // Make sure playback position and track title are set
            trackTitleView = null;

            if ( !serviceBound )
            {
                bindPending = true;
                // When not bound, the play intent doubles as the bind intent; onServiceConnected
                // then refreshes the UI.
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;

        // Before Android 6 (API 23) the permission is granted at install, so true is returned
        // without asking.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

        return canWrite;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Test for tablet without telephony
        return ( telephonyManager == null ) ||
            ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName;
        int stringId;

        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        typeName = getString(stringId);

        return typeName;
    }

    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return mounted;
    }

    /**
     * Checks external storage, the playlist and the index in turn, then hands the item, the
     * playlist's folder and the type to SetRingtoneService. Each failed check shows a long toast
     * instead.
     */
    private void setRingtone(int itemIndex, int type)
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item = null;

                if ( playlist.isValidIndex(itemIndex) )
                {
                    item = playlist.getItem(itemIndex);
                }

                if ( item != null )
                {
                    // Live streams cannot become a sound; the toast names the requested type.
                    if ( item.type.isLiveStream() )
                    {
                        String message = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    // Can't set ringtone on WiFi-only tablet
                    if ( hasTelephony() || ( type != RingtoneManager.TYPE_RINGTONE ) )
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, then saves it as
     * PLAYLIST_MODE. getPlaybackMode reads that saved value before anything else, so the choice
     * survives restarts and new playlists.
     */
    private void applyPlaybackMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist currentPlaylist;

        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        }

        if ( audioService != null )
        {
            currentPlaylist = audioService.getPlaylist();
        }
        else
        {
            currentPlaylist = null;
        }

        if ( currentPlaylist != null )
        {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // Save shuffle mode setting
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode rather than onto its playlist
     * field, and is saved as REPEAT_MODE for getRepeatMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode setting
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file. The
     * playlist goes through the manager's static slot, set before the service is started, and the
     * intent carries only the action and file name.
     */
    private void savePlaylist()
    {
        // Create a Playlist Manager intent
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.class);

        // Set filename intent extra
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1586613444_b0e9937a7a_playlist.json");

        // Hand the playlist to the manager before saving
        Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.setLoadedPlaylist(playlist);

        // Start the Playlist Manager service
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist. The max age goes with it; onCreate passes
     * 24 hours, or 0 while track-info state is being restored. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.action.LOAD",
            null,
            this,
            Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.class);

        // Set filename intent extra
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1586613444_b0e9937a7a_playlist.json");

        // Set auto-expire time
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Starts rebuilding the playlist from resource arrays in the manager service and shows the
     * refresh spinner. The intent is built on the application context, and the reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpansion()
    {
        Intent managerIntent = new Intent(
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.class);

        // Create the Playlist object
        Playlist.PlaylistExpander builder;

        // The playlist handed over has no tracks added; the resource ids below tell the manager
        // what to fill it with.
        builder = new Playlist.PlaylistExpander(this);

        builder.path = "Shoutcastradio_1586613444_b0e9937a7a/radio_playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        // Expanded playlists start with repeat OFF; PLAYLIST_EXPANDED later applies the saved
        // repeat mode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Hand the playlist to the manager for expanding
        Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.setLoadedPlaylist(builder.build());

        // Copy the resource array arguments to the intent
        managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
            R.array.Shoutcastradio_1586613444_b0e9937a7a_track_files);
        managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Shoutcastradio_1586613444_b0e9937a7a_track_titles);
        managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Shoutcastradio_1586613444_b0e9937a7a_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Shoutcastradio_1586613444_b0e9937a7a_track_types);
        managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1586613444_b0e9937a7a_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);
        showRefreshProgress();
    }

    /**
     * Shows the playlist, restores the list's scroll position, and starts any pending auto-play
     * track. It does nothing before onCreate has set up the RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            // The adapter is created once; after that the existing adapter just switches to the
            // new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_shoutcastradio_1586613444_b0e9937a7a));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        restoreScrollPosition();

        // Start playing automatically if a track is pending
        if ( ( playlist != null ) && ( audioService != null ) )
        {
            boolean serviceHasOurPlaylist;
            boolean serviceHasValidPlaylist;

            // Example: autoPlayTrack 3 and a service with a track means playTrack(3) runs. The
            // value is reset to -1 whether or not the track played.
            if ( autoPlayTrack >= 0 )
            {
                serviceHasOurPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // The service counts as ready when it has a track, or when it is paused on a
                // different playlist.
                serviceHasValidPlaylist =
                    ( audioService.hasTrack() ||
                        ( audioService.isPaused() && !serviceHasOurPlaylist ) );

                if ( serviceHasValidPlaylist )
                {
                    // Play the selected track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if ( pendingRefresh )
            {
                serviceHasOurPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                serviceHasValidPlaylist =
                    ( audioService.hasTrack() ||
                        ( audioService.isPaused() && !serviceHasOurPlaylist ) );

                if ( serviceHasValidPlaylist )
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, the method returns here and pendingRefresh stays false.
                return;
            }

            pendingRefresh = false;
        }
    }

    private void restoreScrollPosition()
    {
        // getPreferences gives this activity's own private file, separate from the shared file
        // getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if ( prefs != null )
        {
            // Scroll to this row index
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll row, the playback state name and the current track index to the activity's
     * private preferences. It needs the layout manager, which onCreate creates.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so 0 is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save off the scroll position and the player state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if ( prefs != null )
            {

                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt("listIndex", listIndex);

                    if ( playlist != null )
                    {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, which matters since this runs from onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * Most controls and the receiver act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ( ( audioService != null ) &&
            ( playlist != null ) &&
            ( playlist.isSamePlaylist(audioService.getPlaylist()) ) );
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE; this shared file holds the saved shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity",
                                    0);
    }

    /**
     * Returns the shuffle mode, looking in turn at the saved preference, the local playlist, the
     * service and finally SEQUENTIAL. Enum.valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = ( prefs != null ) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if ( savedMode != null )
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if ( audioService != null )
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

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = ( prefs != null ) ? prefs.getString("REPEAT_MODE", null) : null;

        // Unlike the shuffle mode, the repeat mode has no fallback other than OFF when nothing is
        // saved.
        return ( savedMode != null ) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshProgress()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag keeps a spinner request from before from showing up when the menu is
        // built again.
        progressStartPending = false;
    }

    /**
     * Updates the title, time and buttons only when the service holds this playlist. The time
     * reads 0:00 with no track or an unknown position (-1), and when playing, progressUpdater is
     * scheduled to run one second later.
     */
    private void updatePlaybackUi()
    {
        boolean playerIsPlaying;
        boolean hasCurrentTrack;

        if ( ( audioService != null ) && ( isPlayingCurrentPlaylist() ) )
        {
            hasCurrentTrack = audioService.hasTrack();

            if ( hasCurrentTrack )
            {
                int position;

                // The title is taken from the service only while the title view is unresolved, for
                // example after onStop or playTrack clears it.
                if ( trackTitleView == null )
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                // Set current playback info from audio service
                position = audioService.getPosition();

                if ( position != -1 )
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if ( audioService.isPlaying() && (timeCurrentView != null) )
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            // Enable or disable the control buttons as prescribed by
            // the current playback state
            playerIsPlaying = audioService.isPlaying();
            updateControlButtons(playerIsPlaying);
        }
    }

    private void showTrackInfo(
        final AudioItem queueItem,
        final StreamMetadata metadata)
    {
        // Stream lookups have no tags, so the title is null and artist, album and year are empty;
        // onPrepareDialog then hides those sections.
        showTrackInfo(queueItem, metadata, null, "", "", "");
    }

    // A file's tags give the title, when it has one, and the album, artist and year.
    private void showTrackInfo(
        final AudioItem queueItem,
        final StreamMetadata metadata,
        final String title,
        final String album,
        final String artist,
        final String year)
    {
        // Clearing these before posting means onSaveInstanceState no longer saves an unfinished
        // lookup, so a recreated activity does not start it again.
        trackInfoTask = null;
        trackInfoItem = null;

        if ( handler != null )
        {
            // The dialog work is posted to the handler, so it runs on the thread that created the
            // activity's handler, whatever thread the callback came on.
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run() {
                        // Close the "getting track info" dialog
                        removeDialog(DLG_GETTING_TRACK_INFO);

                        String newline = System.getProperty("line.separator");

                        // The metadata is compared by identity with the StreamMetadata.empty()
                        // sentinel; that object and null both go to the file branch.
                        if (metadata != null &&
                                (metadata != (StreamMetadata.empty()))) {
                            if (metadata.getSongTitle().length() > 0) {
                                // When the stream reports a song, it goes under the station title
                                // after a blank line.
                                trackInfoTitle = queueItem.title + newline + newline + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = queueItem.title;
                            }

                            // status != 0 counts as online. The lines are listeners, peak, max and
                            // bitrate.
                            trackInfoShoutcast =
                                    getString(metadata.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + newline +
                                            getString(R.string.metadata_current_listeners,
                                                    metadata.currentListeners,
                                                    metadata.uniqueListeners) + newline +
                                            getString(R.string.metadata_peak_listeners,
                                                    metadata.peakListeners) + newline +
                                            getString(R.string.metadata_max_listeners,
                                                    metadata.maxListeners) + newline +
                                            getString(R.string.metadata_bitrate,
                                                    metadata.bitrate);
                        } else {
                            // A title from the file's tags is preferred over the playlist's title.
                            trackInfoTitle = ( ( title != null ) && ( title.length() > 0 ) ) ? title : queueItem.title;
                            trackInfoShoutcast = "";
                        }

                        // Empty artist, album and year, as for a stream, make onPrepareDialog hide
                        // those sections. The scroll position restarts at the top.
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoDescription = queueItem.description;
                        trackInfoScrollY = 0;

                        // Show the dialog
                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFO);

                        Shoutcastradio_1586613444_b0e9937a7a.this.isNewTrack(queueItem.uri);
                    }
                }
            );
        }
    }

    /**
     * Context-menu items carry their action as the group id and the track index as the item id;
     * onContextItemSelected switches on the group.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;

    private static final int PLAY_MENU_GROUP = 11;
    private static final int CACHE_MENU_GROUP = 12;
    private static final int UNCACHE_MENU_GROUP = 13;
    private static final int CACHEPLAY_MENU_GROUP = 14;
    private static final int CACHESTREAM_MENU_GROUP = 15;
    private static final int CACHEPAUSE_MENU_GROUP = 16;
    private static final int CACHESTOP_MENU_GROUP = 17;
    private static final int CACHEQUEUE_MENU_GROUP = 18;
    private static final int UNCACHENOW_MENU_GROUP = 19;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched. onSaveInstanceState saves it while set, and onCreate
     * treats a restored item as a lookup to resume.
     */
    private AudioItem trackInfoItem;
    /**
     * These fields hold the info dialog's contents: showTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and kept, so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    View trackInfoView;
    /**
     * isNewTrack compares stream URLs with this value, and it is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog should be shown. The dialog's OK and cancel clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;

    /**
     * The lookup currently running. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    private static String getAnalyticsEvent()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, which leaves the controls' background alone. primaryDark is passed
     * on, so a -1 there makes applyThemeColor resolve the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryDark)
    {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(primaryDark);
    }

    /**
     * Sets accentColor, either from the given color or, for -1, from the text color of the toolbar
     * theme. It then derives primaryColor and tints the play, pause and stop icons and the title
     * and time text with the accent.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            // When the toolbar theme attribute does not resolve, accentColor keeps its previous
            // value.
            if (toolbarThemeAttr != 0) {
                int theme = ThemeUtils.resolveAttr(this, toolbarThemeAttr);
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        primaryColor = accentColor;

        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {
            int theme = ThemeUtils.resolveAttr(this, toolbarThemeAttr);
            // primaryColor starts as the accent and is replaced by the theme's secondary color
            // when a toolbar theme exists.
            primaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.stop);

        if ( ( view != null ) )
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Handles the transport and mode buttons. Play always installs this activity's playlist in
        // the service. Previous and Next only talk to the service when it is on this playlist, and
        // otherwise just move the local index.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent buttonIntent = new Intent(audioService.getPlayAction(),
                                             null,
                                             this,
                                             audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    buttonIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                    buttonIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(buttonIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613444_b0e9937a7a");
                }
            }
            else if ( id == R.id.pause )
            {
                if (audioService != null)
                {
                    Intent buttonIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(buttonIntent);
                }
            }
            else if ( id == R.id.stop )
            {
                if (audioService != null)
                {
                    Intent buttonIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(buttonIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Play the previous track
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    // Just change the index
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Notify the corresponding list adapter
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    // Just change the index
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Notify the corresponding list adapter
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Any mode other than SEQUENTIAL counts as on, so one tap switches between
                // SEQUENTIAL and SHUFFLE.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or a null mode is treated as OFF. Taps cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode =
                    ( ( playlist != null ) && ( playlist.repeatMode != null ) ) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Play the clicked track
    @Override
    public void onTrackClick(int index)
    {
        // Negative indexes are ignored; a valid tap plays the track and logs a Play event.
        if ( index >= 0 )
        {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613444_b0e9937a7a");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Nothing is added for an invalid index. Get Info is added only when the item exists, and
        // each sound option only when its feature flag is set; the ringtone option also needs
        // telephony.
        if ( ( playlist != null ) && playlist.isValidIndex(index) )
        {
            AudioItem item = playlist.getItem(index);

            if ( item != null )
            {
                menu.setHeaderTitle(item.title);

                // Add a "Get Info" menu item
                menu.add(TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneEnabled && hasTelephony() )
                menu.add(RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
            if ( notificationEnabled )
                menu.add(NOTIFICATION_MENU, index, 0, R.string.audio_context_menu_notification_sound);
            if ( alarmEnabled )
                menu.add(ALARM_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
            if ( shareEnabled )
                menu.add(SHARE_MENU, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced onto the toolbar with its icon when enabled and removed otherwise.
        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem(R.id.share);

            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item's reference is kept only for expandable playlists, and a spinner
        // requested before the menu existed is shown now.
        if ( needRefreshAction )
        {
            // Save reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( progressStartPending )
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here leave didWork false and go on to super.onOptionsItemSelected; the
        // two shuffle items also go to super after applying the mode.
        boolean didWork;

        didWork = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG);
                toast.show();
                didWork = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so it can be restored
                // afterward.
                saveListState();
                startPlaylistExpansion();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586613444_b0e9937a7a");
                didWork = true;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    didWork = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    didWork = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    didWork = true;
                }
                break;

            case R.id.share:
                String shareMsg = "";

                // Get current track info
                if ( ( audioService != null ) && ( audioService.hasTrack() ) )
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) &&
                            ( !trackTitle.equals(getString(R.string.no_track)) ) )
                    {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ( ( serviceItem != null ) && ( serviceItem.isRemote() ) )
                    {
                        if ( shareMsg.length() > 0 )
                            shareMsg += " ";

                        shareMsg += serviceItem.uri;
                    }
                }
                else if ( ( playlist != null ) &&
                    ( playlist.getCurrentIndex() != -1 ) )
                {
                    shareMsg =
                        describeTrack(playlist.getCurrentItem());
                }

                // If no title, use generic message
                if ( shareMsg.length() == 0 )
                {
                    String appName = AppTheme.getAppName(this, themeId);
                    shareMsg = getString(R.string.listening_to, appName);
                }

                Intent sentIntent = new Intent(Intent.ACTION_SEND);

                sentIntent.setType("text/plain");
                sentIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

                startActivity(sentIntent);

                didWork = true;
                break;

            case R.id.shuffle_mode_off:
                applyPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.shuffle_mode_on:
                applyPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                didWork = true;
                break;

            default:
                break;
        }

        if ( !didWork )
            didWork = super.onOptionsItemSelected(item);

        return didWork;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean didWork = true;
        // The item id is the track index; -1 marks an item not built by onCreateItemContextMenu,
        // which goes straight to super.
        int index = item.getItemId();

        if ( index == -1 )
        {
            didWork = super.onContextItemSelected(item);
        }
        else
        {
            boolean logPlay = false;

            // groupId is the action identifier
            switch (item.getGroupId()) {
                case RINGTONE_MENU:
                    if ( ringtoneEnabled )
                    {
                        // For each sound type, permission to write system settings is checked
                        // first. If it is missing, the settings screen comes first and
                        // onActivityResult resumes with the same code, followed by the storage
                        // permission check in startRingtoneSetup.
                        if (canWriteSettings()) {
                            startRingtoneSetup(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case NOTIFICATION_MENU:
                    if ( notificationEnabled )
                    {
                        if (canWriteSettings()) {
                            startRingtoneSetup(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case ALARM_MENU:
                    if ( alarmEnabled )
                    {
                        if (canWriteSettings()) {
                            startRingtoneSetup(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case SHARE_MENU:
                    if ( shareEnabled )
                    {
                        // Builds a share intent from describeTrack for the chosen item, or shows a
                        // toast when there is no playlist or no item at that index.
                        String msg;
                        Intent sentIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if ( audioItem != null )
                            {
                                msg = describeTrack(audioItem);

                                // If no title, use generic message
                                if ( msg.length() == 0 )
                                {
                                    String appName = AppTheme.getAppName(this, themeId);
                                    msg =
                                        getString(R.string.listening_to, appName);
                                }

                                sentIntent = new Intent(Intent.ACTION_SEND);

                                sentIntent.setType("text/plain");
                                sentIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (sentIntent != null) {
                            startActivity(sentIntent);
                        }
                    }
                    break;
                // Download-then-play: for a downloadable non-live item, a PendingIntent for the
                // service's PLAY action is built and handed to the cache download. It carries the
                // index, the playlist id, the manager's action prefix, the title and a nested
                // PendingIntent that loads the playlist file.
                case PLAY_MENU_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if ( ( audioItem != null ) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                        {
                            // Each PendingIntent gets its own code from IdGenerator.next(). With
                            // flags 0, getService hands back an existing matching PendingIntent
                            // along with its old extras, so a fresh code keeps this track's index
                            // and title from being replaced by an earlier request's.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                            if ( currentPlaylist != null )
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                    currentPlaylist.id);

                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.getActionPrefix());

                            if ( ( title != null ) && !title.isEmpty() )
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);

                            Intent loadIntent = Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1586613444_b0e9937a7a_playlist.json");
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if ( playPendingIntent != null )
                            {
                                // The download goes through the bound cache service when there is
                                // one, or otherwise through a DOWNLOAD intent to the cache service
                                // with AUTOPLAY set.
                                if ( audioCacheService != null )
                                {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                logPlay = true;
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case CACHE_MENU_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        // Caches without auto-play, for downloadable items that are not live
                        // streams.
                        if ( ( audioItem != null ) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()) )
                        {
                            if ( audioCacheService == null )
                            {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case UNCACHE_MENU_GROUP:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if ( ( playlist != null ) && ( audioCacheService != null ) )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CACHEPLAY_MENU_GROUP:
                case CACHESTREAM_MENU_GROUP:
                    // Play the track we clicked
                    playTrack(index);
                    logPlay = true;
                    break;
                case CACHEPAUSE_MENU_GROUP:
                    // Pause and stop are sent only when the service is on this playlist and the
                    // chosen row is its current track.
                    if ( ( audioService != null ) && ( playlist != null ) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                    break;
                case CACHESTOP_MENU_GROUP:
                    if ( ( audioService != null ) && ( playlist != null ) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                    break;
                case CACHEQUEUE_MENU_GROUP:
                    if ( ( audioService != null ) && ( playlist != null ) )
                    {
                        boolean didCache = false;

                        // If the row is playing, playback stops before its cache state is reset to
                        // NONE. Either way the list is redrawn so its download indicators update.
                        if (( playlist.isSamePlaylist(audioService.getPlaylist()) ) &&
                            ( playlist.isCurrentIndex(index) )) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                            }

                            didCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                            didCache = true;
                        }

                        if (didCache) {
                            // Ensure new Downloaded indicators
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            // Notify the corresponding list adapter
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case UNCACHENOW_MENU_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if ( audioItem != null ) {
                            // Deletion goes through the bound service, or otherwise through a
                            // DELETE intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                case TRACK_INFO_MENU:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if ( audioItem != null )
                        {
                            // Storing the item before showDialog matters: onPrepareDialog for the
                            // progress dialog reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // An unknown group returns super's answer at once and skips the analytics
                    // below.
                    return super.onContextItemSelected(item);
            }

            if ( logPlay )
            {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613444_b0e9937a7a");
            }
        }

        return didWork;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progress;

        switch ( id )
        {
            case DLG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Update cancelled flag and close dialog
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Update cancelled flag and close dialog
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DLG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the running lookup and drops
                            // the item, so no info dialog follows.
                            if ( trackInfoTask != null )
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onPrepareDialog runs each time a managed dialog is shown, so the info sections are
        // refreshed and a new lookup starts on every show.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        TextView descriptionView;
        View headingView;
        View lineView;
        String trackTitle;

        switch ( id )
        {
            case DLG_TRACK_INFO:
                if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
                {
                    // An empty title falls back to the track_has_no_title string.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        trackTitle = trackInfoTitle;
                    else
                        trackTitle = getString(R.string.track_has_no_title);

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if ( textView != null )
                        textView.setText(trackTitle);

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section, its heading and its divider line are shown only when the field
                    // has text, and hidden with GONE otherwise.
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( lineView != null )
                            lineView.setVisibility(View.VISIBLE);
                        if ( textView != null )
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( lineView != null )
                            lineView.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( lineView != null )
                            lineView.setVisibility(View.VISIBLE);
                        if ( textView != null )
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( lineView != null )
                            lineView.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( lineView != null )
                            lineView.setVisibility(View.VISIBLE);
                        if ( textView != null )
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( lineView != null )
                            lineView.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }


                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( lineView != null )
                            lineView.setVisibility(View.VISIBLE);
                        if ( textView != null )
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( lineView != null )
                            lineView.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.VISIBLE);
                        if ( lineView != null )
                            lineView.setVisibility(View.VISIBLE);
                        if ( descriptionView != null )
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if ( scrollView != null )
                            {
                                // The scroll is posted so it runs after layout, when the text
                                // height is known.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility(View.GONE);
                        if ( lineView != null )
                            lineView.setVisibility(View.GONE);
                        if ( descriptionView != null )
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DLG_GETTING_TRACK_INFO:
                final AudioItem queueItem = trackInfoItem;

                if ( queueItem != null )
                {
                    // For a live stream, a new URL starts a StreamInfoTask on the stream URI; a
                    // URL equal to lastBadHtml shows the dialog at once with empty metadata.
                    if ( queueItem.type.isLiveStream() )
                    {
                        if ( isNewTrack(queueItem.uri) )
                        {
                            trackInfoItem = queueItem;
                            StreamInfoTask.Listener callback =
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public final void onStreamInfo(StreamMetadata metadata)
                                    {
                                        Shoutcastradio_1586613444_b0e9937a7a.this.showTrackInfo(queueItem, metadata);
                                    }

                                    // Posts the same result display through the handler so it runs
                                    // on the handler's thread.
                                    public final void showFailure(final StreamMetadata metadata)
                                    {
                                        Runnable showFailureRunnable =
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    Shoutcastradio_1586613444_b0e9937a7a.this.showTrackInfo(queueItem, metadata);
                                                }
                                            };

                                        if ( handler != null )
                                        {
                                            handler.post(showFailureRunnable);
                                        }
                                    }
                                };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ queueItem.uri });
                        }
                        else
                        {
                            showTrackInfo(queueItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = queueItem;
                        TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfoReady(String title, String album, String artist, String year)
                                {
                                    Shoutcastradio_1586613444_b0e9937a7a.this.showTrackInfo(queueItem, null, title, album, artist, year);
                                }
                            };

                        // Bundled assets are read through an AssetFileDescriptor. The path gets
                        // the playlist folder in front when that is set: folder "music" and URI
                        // "a.mp3" open "music/a.mp3".
                        if ( queueItem.isAsset() )
                        {
                            // Read Asset-based resource
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String assetFilePath = queueItem.uri;
                                String albumFolder = playlist != null ? playlist.folder : null;
                                if ( albumFolder != null && !"".equals(albumFolder) )
                                    assetFilePath = albumFolder + "/" + assetFilePath;
                                AssetFileDescriptor fd =
                                    getAssets().openFd(assetFilePath);
                                task.execute(new AssetFileDescriptor[]{ fd });
                            }
                            catch (IOException e)
                            {
                                // Error opening track
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(
                                        // Close the "getting track info" dialog
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DLG_GETTING_TRACK_INFO);

                                                trackInfoItem = queueItem;
                                                showingTrackInfo = true;
                                                showDialog(DLG_TRACK_INFO);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else
                        {
                            // Read plain file
                            LocalInfoTask task = new LocalInfoTask(callback);
                            trackInfoTask = task;
                            String path =
                                queueItem.uri;
                            task.execute(new String[]{ path });
                        }
                    }
                }
                else
                {
                    // With no item, for example after the lookup was cancelled, the progress
                    // dialog just closes itself.
                    if ( handler != null )
                    {
                        handler.post(
                            // Close the running dialog, if not canceled
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                }
                            }
                        );
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The play mode is read again on each start, so a preference change takes effect when the
        // activity returns.
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Binds with the service's START action and player type 3 unless a bind is already live or
        // pending.
        if ( !serviceBound && !bindPending )
        {
            bindPending = true;

            Intent serviceIntent =
                new Intent("com.mivorio.dev288282.app335976.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through LocalBroadcastManager, which onCreate creates, so they only
        // hear broadcasts from inside this app's process.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually the service is not connected yet at this point; onServiceConnected refreshes the
        // UI again once it is.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and player state are saved on each pause, and configChanging is
        // reset.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist if it was modified
        if ( ( playlistExpandable ) && !Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        // Stop any running tasks
        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is done only when bound; both flags are cleared so onStart binds again.
        if ( serviceBound )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Avoid referencing views while in background
        trackTitleView = null;
        seekBar = null;

        // Hiding progress also clears progressStartPending.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and the references cleared before the base class tears down.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( trackInfoItem != null )
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from the live view only while the dialog is
        // showing.
        if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1586613444_b0e9937a7a_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The ViewStub is replaced by the radio controls layout; with NO_ID the inflated root does
        // not take over the stub's id. If inflation gives nothing, the stub is hidden.
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if ( inflatedView == null )
                stub.setVisibility(View.GONE);
        }

        // Connect the play buttons to our onClick handler
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);

        if ( playButton != null )
            playButton.setOnClickListener(this);

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        if ( stopButton == null )
            stopButton = (ImageButton)findViewById(R.id.stop);

        if ( stopButton != null )
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean startTrackInfoTask;

        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored dialog or an unfinished lookup marks track info as in progress, which
            // changes the load age below.
            startTrackInfoTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( trackInfoItem != null )
                startTrackInfoTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                // setTitleText puts the restored title straight back on screen.
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            startTrackInfoTask = false;
        }

        // Should this activity auto-start playing when it's time to display the view?
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreation does not replay it.
        if ( ( intent != null ) && ( savedInstanceState == null ) )
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Create/retrieve the current playlist
        pendingRefresh = false;

        // When the manager is not already loading, an expandable playlist is loaded from its file
        // and a fixed one is built straight from the resource arrays and shown.
        if ( !Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.isLoading(this) )
        {
            // Check whether the playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Shoutcastradio_1586613444_b0e9937a7a_track_types,
                R.array.Shoutcastradio_1586613444_b0e9937a7a_track_files
            );

            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // Don't refresh more than once every 24 hours
                loadPlaylist(
                    !showingTrackInfo && !startTrackInfoTask ? 86400000L : 0L
                );
            }
            else
            {
                // Create new playlist
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);

                builder.path = "Shoutcastradio_1586613444_b0e9937a7a/radio_playlist_40";

                Playlist.PlaylistExpander resourceBuilder =
                    builder.addTracks(this,
                        R.array.Shoutcastradio_1586613444_b0e9937a7a_track_files,
                        R.array.Shoutcastradio_1586613444_b0e9937a7a_track_titles,
                        R.array.Shoutcastradio_1586613444_b0e9937a7a_track_descriptions,
                        R.array.Shoutcastradio_1586613444_b0e9937a7a_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, so the activity waits for its broadcast. On a fresh start
            // the flags are computed again, and the spinner shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Shoutcastradio_1586613444_b0e9937a7a_track_types,
                        R.array.Shoutcastradio_1586613444_b0e9937a7a_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // wait for broadcast
            if ( Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.isExpanding(this) )
            {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if ( display != null ) {
            // The display rotation is recorded at creation.
            displayRotation = display.getRotation();
        }

        // Apply the default theme colors
        applyThemeColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettings. When permission is granted, the stored
        // request goes on to the storage permission step; otherwise it is dropped.
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( ( pendingRequestCode != -1 ) && ( pendingItemIndex != -1 ) )
                {
                    startRingtoneSetup(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The codes match startRingtoneSetup. pendingItemIndex supplies the item, and a denial or
        // an empty result does nothing.
        switch (requestCode) {
            case 1:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, so a second callback finds nothing to
        // do.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
        // expansion, and a SAVED status reloads the file with a 24-hour limit.
        if ( playlistExpandable )
        {
            // Resume the ad
            AdManager.refresh();

            PlaylistStatus playlistState =
                Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.readStatus(this);

            if ( playlistState == PlaylistStatus.EXPANDED )
            {
                startPlaylistExpansion();
            }
            else if ( playlistState == PlaylistStatus.SAVED )
            {
                // Don't refresh more than once every 24 hours
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // configChanging is set when the activity is being recreated for a configuration change;
        // onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every second while the service is playing, it shows the service position on the seek bar and
     * time label, then schedules itself again. It stops once playback ends, and a position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater =
        new Runnable() {

            @Override
            public void run() {
                if ( audioService != null )
                {
                    int position;

                    if ( seekBar != null )
                    {
                        position = audioService.getPosition();

                        if ( position != -1 )
                        {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if ( audioService.isPlaying() )
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                    else
                    {
                        position = audioService.getPosition();

                        if ( position != -1 )
                        {
                            setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            setTimeText("0:00");
                        }

                        if ( audioService.isPlaying() )
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
}
