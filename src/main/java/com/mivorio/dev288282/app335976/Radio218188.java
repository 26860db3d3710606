/*
 * Shows one playlist in a RecyclerView and drives a bound AudioService from it: play, pause, stop,
 * previous, next, shuffle, repeat, per-track context actions, sharing and a track-info dialog.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio218188_PlaylistManager to load or expand it. PlaylistManagerReceiver then takes the
 * manager's shared playlist into the list and, where it belongs to the same playback, into the
 * service. onStart binds AudioService and registers three local broadcast receivers, and onStop
 * undoes both, so service-driven UI updates arrive only while the activity is started. The fields
 * playlist and audioService are shared by almost every method, and the two must be reconciled
 * before playback. The ringtone flow keeps its target in pendingRequestCode and pendingTrackIndex
 * across dialogs, permission prompts and the write-settings screen.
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

public class Radio218188 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Stays -1 until onCreate resolves it through AppTheme.getThemeId; it is then passed to
     * AppTheme.getAppName to build the fallback share text.
     */
    int themeColor = -1;

    private static boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Filled by audioConnection from the binder's serviceRef and set to null again in onDestroy,
	 * so nearly every use is guarded by a null check. It can also be null after a successful bind
	 * if the reference has been cleared.
	 */
	private AudioService audioService;
	/**
	 * Filled when cacheConnection connects. When it is null, the download and delete context
	 * actions fall back to starting AudioCacheService with an explicit intent instead of calling
	 * it directly.
	 */
	private AudioCacheService audioCacheService;

	// True while bound to AudioService.
	private boolean audioBound;

	/**
	 * Created and registered in onStart, unregistered and set to null in onStop. The null checks
	 * in onStart rely on that reset so that no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists. It is saved in
	 * the instance state, and the Stopped and now-playing branches compare it with
	 * R.string.no_track to decide whether to blank the title.
	 */
	private String statusText;

    /**
     * Cancelled and cleared in onStop so that a background cache scan does not outlive the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated only when onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

	/**
	 * The content of the track-info dialog. showTrackInfo fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog renders them, so a reopened
	 * dialog shows the same text without refetching.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	/**
	 * The metadata task that is currently running. While it is non-null, the loading dialog's
	 * cancel listener can cancel it; showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Volatile so that a write from another thread is seen by the UI thread. differsFromLastHtml
	 * compares a stream uri against it, and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them. Only then is the list
	 * loaded from its saved JSON file, re-expanded or reloaded in onRestart, and saved in onStop.
	 */
	private boolean playlistExpandable;

    /**
     * When true, the first track is played once both playlist and service are available. onCreate
     * resets it to false, and every consumer clears it after one use.
     */
    private boolean autoPlayFirst;

	private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever needRefreshAction
     * drops that item. startProgressWhenReady records a spinner request made before the menu
     * existed, and the menu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is set from playlist expandability and
	 * restored from saved state.
	 */
	private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers, and it is saved so that a recreated activity reloads with maxAge 0 and
     * restores the scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
	private TrackInfoCache cacheInfoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /**
     * Holds the ringtone request code from the moment the user picks a sound action until the flow
     * ends; -1 means nothing is pending. This lets the request survive the explanation dialog, the
     * system permission prompt and the write-settings screen.
     */
    private int pendingRequestCode = -1;

    /**
     * The playlist index that the pending sound request applies to; -1 when none. It is reset
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is overwritten in onStart by PodcastPreferences.getPlayMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single reused Toast, created on first use by showToast, so that quick mode toggles replace
     * the visible text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting colors that applyToolbarTheme replaces. primaryColor tints the playback controls
     * and texts; accentColor is derived from it.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set when a bind to AudioService has been requested but the connection has not yet arrived.
     * onStart uses it to avoid a second bindService, and onStop resets it together with
     * audioBound.
     */
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    private int swatchColor;
    /**
     * Feature switches. onCreateItemContextMenu uses them to decide which sound and share entries
     * to add, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAsAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 * Background task callbacks use it to move dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();
    
	// Reusable dialogs.
	private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. The loading dialog
     * is removed, not just dismissed, once a result arrives or fails.
     */
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Records the display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * A track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none.
     * refreshList or the service connection consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs once the bind completes: it refreshes the now-playing UI, resumes blinking if this
        // playlist is paused, and then reconciles the two playlists before any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, get the instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconciliation. If the service holds a non-empty list that isSamePlaylist this one,
            // the activity adopts the service's instance so both share one current index and
            // state. If the service holds nothing or an empty list, this list is pushed. A
            // different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // For example, after a rotation the freshly loaded copy is swapped for the
                        // service's list, so the adapter shows the row that is actually playing.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay index wins over autoPlayFirst. Both flags are cleared, so a
                // later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, get the instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Once connected, the cache service is pointed at "audio_cache.dat", and mergeCache is
            // then called with this activity's own cache file name.
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeCache("Radio218188_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache-info task is dropped together with the connection.
            cacheInfoTask = null;
        }
    };

    /**
     * Each tick shows or hides the time text and flips blinkVisible. Because blinkVisible starts
     * false, the first tick hides the time, the next shows it, and so on, which makes a paused
     * position blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Only blink if we're displaying track time.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and the time text, then reposts itself after 1000
     * ms only while the service is still playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, and that case shows "0:00"
                    // instead of a formatted time.
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setTimeText(TimeFormatter.format(ms));
                    }
                    else {
                        seekBar.setProgress(ms);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through currentTimeView instead of seekBar.
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    }
                    else {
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
     * Turns AudioService broadcasts into UI changes. Every broadcast is ignored unless the service
     * is playing a list that isSamePlaylist this one, so events from other playback leave this
     * screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, because valueOf throws on null or
                // an unknown string.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On Stopped the time and seek bar are reset. The title is blanked unless it
                    // already shows the no-track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, defaulting to 0, goes to the seek bar and TimeFormatter
                // the same way progressUpdater uses getPosition.
                if (seekBar != null) {
                    int totalSeconds =
                            intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(totalSeconds);
                    setTimeText(TimeFormatter.format(totalSeconds));
                }
                else {
                    int totalSeconds =
                            intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(totalSeconds));
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A real text is replaced by
                // "" while the service is stopped, unless the title already shows the no-track
                // string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Context menu group id for the track-info entry. It is distinct from groups 1 to 4, which
     * carry the ringtone, notification, alarm and share entries.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Request codes 1 to 3 name the sound type in setTrackAsSound and in
     * onRequestPermissionsResult. Their values match the context menu groups 1 to 3 that start the
     * same actions.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;

    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;

    private static final int ALARM_PERMISSIONS_REQUEST = 3;

    /**
     * The startActivityForResult code for the system write-settings screen; onActivityResult
     * resumes the pending sound request when it returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Registered in onStart so that SetRingtoneService's RINGTONE_SET and ERROR broadcasts are
     * received while the activity is started; neither action changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Evaluates to "radio_event": "Radio" lowercased, followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reacts to Radio218188_PlaylistManager. A loaded or expanded list replaces the field
     * playlist, a missing saved list triggers an expansion, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// This decision must be made before the field playlist is replaced, because it
				// compares the service's list with the old list. It is true when the service has
				// no list or holds this same playlist.
				boolean pushToService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						pushToService = true;
					}
				}

                // Every load takes repeat from getRepeatMode() and shuffle from getPlaybackOrder(),
                // whatever the saved list held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager passes its result through a static shared playlist, not through the
                // intent. A null result leaves the current list and UI unchanged.
                Playlist sharedPlaylist = Radio218188_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    // The stored preferences override whatever modes the loaded list carried, and
                    // savePlaylist then persists the list with these modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

					// audioService is non-null whenever pushToService is true, because the flag
					// can only be set inside the audioService null check.
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
	                if (audioService != null) {
		                if (isPlayingThisPlaylist()) {
			                if (audioService.getState() == AudioService.PlaybackState.Paused) {
				                startBlinking();
			                }
		                }
	                }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays; that answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// Same handling as a loaded list, except that nothing is saved here (the expand
				// request itself asks the manager to save) and the now-playing UI is not
				// refreshed.
				boolean pushToService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						pushToService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist sharedPlaylist = Radio218188_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }
                // The spinner is hidden even when no shared playlist came back, so a failed
                // expansion does not leave it spinning.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing STATUS extra is ignored.
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must be a PlaylistStatus name or valueOf throws; only ERROR_EXPANDING
                    // changes the UI.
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

    // Hands the given playlist to AudioService, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Leaves the service alone when its list differs by equals() from the field playlist and
        // is not isSamePlaylist the new one, since that list belongs to other playback. Otherwise the
        // new list ends up in the service with the service's current track selected where it can
        // be found.
        if (audioService != null && newPlaylist != null) {
            // With no list in the service, the new list is pushed as it is, without index matching
            // or state copying.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list has current index 2, but the service's current
                    // item is no longer the item at 2. The current item is then searched in the
                    // new list, first with indexOf and then by uri. If neither finds it, index is
                    // -1 and the new list keeps its own current index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // Out-of-range indexes, including -1, are skipped, so the new list's current
                    // index stays as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list, so rows drawn from it
                // show the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener that switches on the button id. Dismissing with back goes to
     * cancelListener, which every caller uses to clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Reports true unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * service counts as a phone.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request first, then explains. OK opens the system write-settings screen
     * for this package, and onActivityResult picks up the answer under WRITE_SETTINGS_REQUEST; the
     * other button or cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case Dialog.BUTTON_POSITIVE:
                                                    Intent intent = new Intent(
                                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                    intent.setData(Uri.parse(
                                                            "package:com.mivorio.dev288282.app335976"));
                                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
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

    /**
     * Below Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Second step of the sound flow, after the write-settings check. With storage permission it
     * starts the job directly. Without it, the system prompt or an explanation dialog is shown
     * first, and onRequestPermissionsResult finishes the job using the stored pending values.
     */
    private void setTrackAsSound(int requestCode, final int trackIndex) {

        // Stored before any branch, because the explanation dialog and the permission callback
        // read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user accepts.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case Dialog.BUTTON_POSITIVE:
                                             ActivityCompat.requestPermissions(Radio218188.this,
                                                             new String[]{Manifest.permission.
                                                                     WRITE_EXTERNAL_STORAGE},
                                                             pendingRequestCode);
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
                // Request the permission here. The result of the request is
                // handled by a callback, onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // we already have permission to write to the sdcard
            switch (requestCode) {
                // Example: RINGTONE_PERMISSIONS_REQUEST for row 5 with permission already granted
                // calls startSetRingtone(5, TYPE_RINGTONE) immediately.
                case RINGTONE_PERMISSIONS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSIONS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request completed synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks are made in order: storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and ringtones need telephony. Only then is SetRingtoneService started;
     * each failure shows its own long toast instead.
     */
    private void startSetRingtone(int trackIndex, int type) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
        }

		if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
                }
                else {
                    // we have an item to set a ringtone for, so launch SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the ringtone type travel as extras; the
                    // service's outcome comes back as a broadcast to SetRingtoneReceiver.
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio218188");
        }
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id.
     * onContextItemSelected reads the index back from getItemId; for example, Share on row 7
     * arrives as group 4 with id 7.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // add Track Info to Tracks section
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs telephony, matching the wifi-only refusal in
            // startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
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
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the list from the static shared slot, so setSharedPlaylist must run
        // before startService.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.action.SAVE", null,
                this, Radio218188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218188_playlist.json");
        Radio218188_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so saved state and the stop logic
        // still see the latest text.
        statusText = title;
        // The view is looked up lazily. playTrack and onStop clear the cached reference, so the
        // next call finds the view again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the deferred flag keeps a later menu creation from starting a spinner that is
        // no longer wanted.
        startProgressWhenReady = false;
    }


    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.action.LOAD", null,
                this, Radio218188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218188_playlist.json");
        // maxAge is in milliseconds. onCreate passes 0 while track-info state is being restored
        // and 86400000 (one day) otherwise; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Selects the index in the playlist, pushes the list to the service, and sends the service's
     * play action with TRACK_INDEX. The adapter must hold an item at that index and the service
     * must be present, otherwise only the selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assumed to be set up, as onCreate does; the adapter shares the playlist,
        // so its item at the index is the one being played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The same explicit intent also serves for bindService below, so an unbound activity
            // binds to the service it just started.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateNowPlayingUi, which sets the title only when this view is null, to
            // write the new track's title.
            trackTitleView = null;
            // If we're not bound to the service, bind to it now
            if (!audioBound) {
                // When no bind exists yet, the connection callback performs the UI update that the
                // else branch does right away.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Toggling runs through blinkTimer's runnable, which only acts once currentTimeView is known.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            // The timer may have left the time INVISIBLE, so stopping it also forces the time
            // visible. Both steps are skipped when the time view was never found.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Compares the cache service's records for each playlist track with the files on disk and with
     * current playback, then redraws the list if any record changed. The activity field must be
     * assigned before execute, and doInBackground reads the activity's fields off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio218188 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didWork = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else {
                // When storage is not mounted every cached file counts as missing, so all cached
                // flags get cleared below.
                boolean storageMounted = isExternalStorageMounted();
                // Queued downloads are resumed only while NetworkState reports a connection.
                boolean autoCachingEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If the service plays another list, each track is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem =
                            sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is tested before each track, so cancel(true) from onStop ends
                    // the scan early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            boolean sameTrack = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(trackId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackId);

                                // if the file is no longer cached but we think it is, flip the state
                                // to uncached
                                if (cacheItem.cached) {
                                    // Example: a record flagged cached whose file name is empty,
                                    // or whose file is missing from getCacheDirectory(), gets
                                    // setOnDevice(false).
                                    boolean isCached = false;
                                    if (storageMounted) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachedFile = new File(
                                                    activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            if (cachedFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setOnDevice(trackId, false);
                                        didWork = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if it's downloaded but doesn't exist, forget we ever cached it
                                    boolean isCached = false;
                                    // A DOWNLOADED record with its file present is marked
                                    // on-device; without the file it falls back to NONE. Either
                                    // way the record changed, so didWork is set.
                                    if (storageMounted) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachedFile = new File(
                                                    activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            if (cachedFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (isCached) {
                                        activity.audioCacheService.setOnDevice(trackId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId,
                                                CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }

                                // resume queued downloads and stop items that are no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED track with a connection restarts its download only if
                                // it is downloadable and not a live stream. PLAYING or STREAMING
                                // on a track that is no longer current is turned into STOPPED.
                                if (autoCachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !sameTrack)) {
                                    activity.audioCacheService.setStatus(trackId,
                                            CacheItem.CacheState.STOPPED);
                                    didWork = true;
                                }
                            }

                            // handle the currently playing item
                            if (sameList && sameTrack) {
                                // The current track of this list gets STREAMING or PLAYING while
                                // the service plays, or PAUSED while paused; any other state
                                // leaves its record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackId,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didWork = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackId,
                                            CacheItem.CacheState.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            if (activity.audioCacheService.hasItem(trackId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
                                // if the file is no longer cached but we think it is, flip the state
                                // to uncached
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (storageMounted) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachedFile = new File(
                                                    activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            if (cachedFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setOnDevice(trackId, false);
                                        didWork = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if it's downloaded but doesn't exist, forget we ever cached it
                                    boolean isCached = false;
                                    if (storageMounted) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachedFile = new File(
                                                    activity.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                            if (cachedFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (isCached) {
                                        activity.audioCacheService.setOnDevice(trackId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId,
                                                CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return didWork;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean didWork = (Boolean)result;
            // A cancelled task is not expected to reach here, but the check keeps a late result
            // from redrawing the list anyway.
            if (!isCancelled()) {
                if (didWork) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service is
     * playing this playlist.
     */
    private void updateNowPlayingUi()
    {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        // Without a track only the time resets to "0:00"; the title is left as it was.
        if (!audioService.hasTrack()) {
            setTimeText("0:00");
        }
        else {
            // The title is written only when the view has not been cached yet, which is why
            // playTrack clears trackTitleView first.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int ms = audioService.getPosition();
            setTimeText((ms != -1) ? TimeFormatter.format(ms) : "0:00");
            // Starts the once-a-second progress loop; progressUpdater stops reposting itself once
            // playback ends.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing this playlist; in every other case play is shown, and
        // exactly one of the two is visible.
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then only has its text replaced.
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
     * Applies the mode to the local list and to the service's list, then stores it under
     * PLAYLIST_MODE, which getPlaybackOrder reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaybackOrder call right after this already
                // sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            // Repeat goes through the service's setRepeatMode rather than its list, and it is also
            // stored under REPEAT_MODE for getRepeatMode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyToolbarTheme(int primaryColor) {
        // -1 asks for the toolbar theme's text color; onCreate passes -1 and onToolbarSwatchReady
        // passes a real color. If the theme attribute cannot be resolved, the previous
        // primaryColor is kept.
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // accentColor defaults to the primary color and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        accentColor = this.primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        // Only primaryColor tints the controls: play, pause and stop icons with SRC_IN, and the
        // title and time texts.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for null, otherwise true when the uri differs from lastBadHtml. onPrepareDialog uses
     * it to decide whether a live stream's metadata is fetched or the empty metadata is shown.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Stream results have no tags, so album, artist and year are passed empty and their
        // sections get hidden.
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * The result may arrive from a background task, so the dialog work is posted to the UI
     * handler. Task and item are cleared first so the loading dialog's cancel listener no longer
     * finds a running task. A file's tags give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year)
    {
        // Clearing these first means that a cancel on the loading dialog from now on finds no task
        // and does nothing.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismissDialog, so the next loading dialog is built fresh.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    String shoutCast = "";
                    // The title alone is used when metadata is null or the empty instance.
                    // Otherwise a non-empty song title is added after a blank line; for example,
                    // "Station" and "Song" become "Station", EOL, EOL, "Song".
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stats block shows online when status is non-zero and offline when it
                        // is zero, then lists listeners, peak, max and bitrate, one per line.
                        shoutCast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + eol +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are empty for a stream, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;

                    // Starts the new dialog at the top; onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is reused, so onPrepareDialog re-renders it from the trackInfo
                    // fields on every show.
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Radio218188_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, setTrackAsSound resumes with the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as intents;
     * previous and next move the service only when it plays this list; shuffle and repeat change
     * and persist the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The list is pushed before play, so the service plays this list even if it
                    // held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio218188.this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                    startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio218188");
                }
             }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio218188.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio218188.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is on another list, or absent, previous only moves the local
                // selection and redraws the list; nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                               Radio218188.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapterView = recyclerView.getAdapter();
                    if (adapterView != null) {
                        adapterView.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio218188.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Like previous: without this playlist playing, only the local index advances,
					// with MANUAL as the reason.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapterView = recyclerView.getAdapter();
					if (adapterView != null) {
						adapterView.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Reads the persisted mode first, so the toggle follows what was last chosen even
                // if the list carries another mode.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));

                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat mode cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                // to OFF; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = false;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound entries check their flag, then whether system settings may be written. If
                // not, the write-settings screen is visited first and onActivityResult resumes the
                // flow.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(RINGTONE_PERMISSIONS_REQUEST, position);
                        }
                        else {
                            requestWriteSettings(RINGTONE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    // Handled is set even when the flag is off, so the superclass never sees these
                    // groups.
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(NOTIFICATION_PERMISSIONS_REQUEST, position);
                        }
                        else {
                            requestWriteSettings(NOTIFICATION_PERMISSIONS_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(ALARM_PERMISSIONS_REQUEST, position);
                        }
                        else {
                            requestWriteSettings(ALARM_PERMISSIONS_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Shares a plain-text sentence about the selected row. If that
                                // text comes out empty, the app name from AppTheme is used in its
                                // place.
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    String total = AppTheme.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, total);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
                            }
                        } else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showing the loading dialog, because
                            // onPrepareDialog reads trackInfoItem to choose and start the metadata
                            // task.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    handled = true;
                    break;
            }
            // Groups not handled above are matched here by their numeric id.
            if (!handled) {
                switch (item.getGroupId()) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                // Fresh ids from IdGenerator keep this PendingIntent and the load
                                // PendingIntent below from being matched to earlier ones with
                                // equal intents.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent carries index, player type, playlist id, the
                                // manager's action prefix and an optional title, so the service
                                // can start this exact track without the activity.
                                Intent playIntent = new Intent(
                                                "com.mivorio.dev288282.app335976.audio.action.PLAY", null,
                                                this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio218188_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                                }
                                // A PendingIntent that reloads this playlist's JSON is embedded in
                                // the play intent.
                                Intent pendingLoadIntent = Radio218188_PlaylistManager.
                                        createLoadIntent(this, "Radio218188_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), pendingLoadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // Hands the download and the pending play intent to the cache
                                    // service directly when bound; otherwise the same request goes
                                    // to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri,
                                                false, true, pendingPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio218188");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        handled = true;
                        break;
                    // Download without autoplay; live streams and non-downloadable items are
                    // skipped silently.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    // Cancel needs the bound cache service; without it nothing happens.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        handled = true;
                        break;
                    // Delete goes straight to the bound cache service, or to AudioCacheService as
                    // a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(audioItem.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    // Both groups simply play the row and log the play.
                    case 14:
                    case 15:
                        playTrack(position);
						handled = true;

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio218188");
                        break;
                    case 16:
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // Pause applies only when the row is the current track of the list the
                            // service is playing; other rows are ignored.
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        handled = true;
                        break;
                    case 17:
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        handled = true;
                        break;
                    // If the row is the service's current track, playback stops first; in both
                    // cases the row's cache status is reset to NONE and the list redrawn. Without
                    // a cache service only the stop happens, and it still redraws.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changingSongs = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                changingSongs = true;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                                }
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                                changingSongs = true;
                            }
                            if (changingSongs) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;
                }
            }
            if (handled) {
                return true;
            }
        }
        // Reached for -1 ids and for any group that no case handled.
        return super.onContextItemSelected(item);
    }


    /**
     * Asks the manager to rebuild the playlist from the resource arrays, save it, and broadcast
     * PLAYLIST_EXPANDED; the spinner runs until that result or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio218188_PlaylistManager.class);

        // The shared slot receives a list built without addTracks, carrying path, source, shuffle
        // order, repeat OFF and owner class; the resource ids go in the intent for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio218188/radio_playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio218188_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio218188_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio218188_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio218188_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio218188_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218188_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes. List position uses
        // getPreferences instead, which is private to this activity class.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity",
                Context.MODE_PRIVATE);
    }

	private void restoreListPosition()
	{
        // Defaults to the top row when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(listIndex);
	        }
		}
	}

	private void saveListPosition()
	{
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example an empty or not yet
            // laid out list, saves 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (pos != RecyclerView.NO_POSITION) ? pos : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state and current index are stored next to the scroll
                        // position.
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    /**
     * Precedence: the stored PLAYLIST_MODE, then the playlist's mode, then the service's mode,
     * then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Only the stored REPEAT_MODE counts, defaulting to OFF; the playlist's own mode is not
        // consulted.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new list, so the RecyclerView keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio218188));
        }
        else {
            PlaylistAdapter queueAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (queueAdapter != null) {
                queueAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied after each list change.
        restoreListPosition();

        // Autoplay only proceeds when a service is bound; otherwise onServiceConnected handles it
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts the track only when the service is stopped, or paused on a different
                // list, so playback of this list is not interrupted. The index is consumed even if
                // nothing plays.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;    
            }
            else if (autoPlayFirst) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    /**
     * Compared by isSamePlaylist, not by reference, so a reloaded copy still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Share is pinned as an action with its icon when showShareAsAction is true and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	        item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        }
        else {
            // always hide menu item, instead of showing within dropdown
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls MivorioActivity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the sentence wrapped in R.string.listening_to. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". A remote track appends a space and its uri; with
     * no title the uri alone is used.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        String trackName = track != null ? track.title : null;
        if (trackName != null && trackName.length() > 0) {
            String artistName = track.artist;
            String albumName = track.album;
            String yearName = track.year;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = yearName != null && yearName.length() > 0;
            text = trackName;
            // The parenthesis appears only when at least one of artist, album or year is present,
            // with the fields joined by ", ".
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artistName;
                    if (hasAlbum) {
                        text += ", " + albumName;
                    }
                    if (hasYear) {
                        text += ", " + yearName;
                    }
                }
                else if (hasAlbum) {
                    text += albumName;
                    if (hasYear) {
                        text += ", " + yearName;
                    }
                }
                else if (hasYear) {
                    text += yearName;
                }
                text += ")";
            }
            if (track.isRemote()) {
                if (trackName.length() > 0) {
                    text += " ";
                }
                text += track.uri;
            }
        }
        else {
            String url = track != null ? track.uri : null;
            if ((url != null && url.length() > 0)) {
                text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text, plus the uri for remote items, even when the
            // service plays another list; without a service track it falls back to the playlist's
            // current item, then to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String total = AppTheme.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, total);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio218188.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio218188");
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so the superclass also sees the item after the
            // mode has changed.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            }

            // Repeat choices act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            }

            }
        return handled || super.onOptionsItemSelected(item);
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
    protected boolean isParentReachable() {
        // Delegates to the static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
            return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up controls and the list, restores dialog and spinner state, then gets the playlist
     * either straight from resources or through the playlist manager. If the manager is already
     * busy, it waits for that manager's broadcast instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio218188_activity_title);

        // The control bar must be inflated before the button lookups below, because play, pause
        // and stop live in the inflated layout.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up as
            // R.id.music_controls.
            musicStub.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicStub.inflate();
            if (inflatedMusicControls == null) {
                musicStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        boolean hasData = false;
        if (savedInstanceState != null) {
            // hasData becomes true when the dialog was open or a metadata fetch was in progress;
            // that forces a load with maxAge 0 below.
            hasData = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasData;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasData = true;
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
        }

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating after rotation does not
		// start playback again.
		if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When no load or expansion is running, expandable lists go through the manager and fixed
        // lists are built here directly.
        if (!Radio218188_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this,
            	        R.array.Radio218188_track_types, R.array.Radio218188_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The result arrives later through PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || hasData ? 0L : 86400000L);
            }
            else {
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.path = "Radio218188/radio_playlist_43";
                // A fixed list gets its tracks from the four resource arrays through addTracks and
                // goes straight to refreshList with no manager round trip.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio218188_track_files, R.array.Radio218188_track_titles,
                        R.array.Radio218188_track_descriptions, R.array.Radio218188_track_types);
	            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	            trackExpander.shuffleMode = getPlaybackOrder();
	            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
	            trackExpander.ownerClassName = getClass().getName();
	            playlist = trackExpander.build();
	            refreshList();
            }
		}

		else // list is loading or expanding
		{
            // On a fresh start expandability is computed here; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
	            playlistExpandable = Playlist.
	                        isExpandable(this, R.array.Radio218188_track_types,
	                                R.array.Radio218188_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Radio218188_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.
                    getRotation();
        }
        // -1 makes the theme supply the control color until onToolbarSwatchReady provides a
        // swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog is a plain AlertDialog around an inflated view; onPrepareDialog
            // fills it before each show.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // recording an open dialog.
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
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog. With no task, as after
                // showTrackInfo has cleared it, nothing more is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        // -1 means no dark swatch color, and then the control bar background is left unchanged.
        if (primaryDarkColor != -1) {
            swatchColor = primaryDarkColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's last status decides: EXPANDED starts a new
        // expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio218188_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here captures the scroll position and the playback state every time the activity
		// leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled so its result is not delivered into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

        // Reloads the play mode preference on every start.
        playerType = PodcastPreferences.getPlayMode(this);

		// Binds once per started period. START with PLAYER_TYPE 3 creates the service if needed,
		// and audioConnection then finishes the setup.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only if onStop has not left one in place, so a start without
        // an intervening stop does not register it twice.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// On the first start the service is usually not bound yet and this returns early; the
		// connection callback repeats the update.
		updateNowPlayingUi();
	}

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The item being fetched is saved, so onCreate can treat the restore as needing fresh
        // data.
        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                int scrollY = trackInfoScrollY = sv.getScrollY();
                out.putInt("TrackInfoScrollY", scrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio218188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (audioBound) {
            // Unbinding only when bound avoids an IllegalArgumentException from unbindService.
            // bindRequested is cleared too, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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

        // Cached views are dropped, so the next lookups find them again.
        trackTitleView = null;
		seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onRequestPermissionsResult(
                            int requestCode, String[] permissions, int[] grantResults) {
        // The system callback carries only the request code, so the track comes from
        // pendingTrackIndex. Empty grantResults or a denial start nothing, and the pending fields
        // are cleared in every case, including unknown codes.
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Renders the stored trackInfo fields. Each of artist, album, year, stream stats and
        // description shows its heading, rule and text only when non-empty; the title falls back
        // to R.string.track_has_no_title.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null)  {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; it only happens when a description is present.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_LOADING) {
            // The loading dialog starts the right task for the stored item: StreamInfoTask for
            // live streams, AssetInfoTask for bundled assets, LocalInfoTask otherwise. Each task
            // reports through showTrackInfo.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not fetched again; the empty
                    // metadata is shown right away.
                    if (differsFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.Listener complete = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(complete);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener complete = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(complete);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String musicFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or "" folder opens "a.mp3".
                            String path = musicFolder != null && !"".equals(musicFolder)
                                    ? musicFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the loading
                            // dialog removed through the handler, so the user is not left on a
                            // spinner.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalInfoTask task = new LocalInfoTask(complete);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                // With no item to fetch, for example after a recreation that restored none, the
                // loading dialog is removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

}
