/*
 * Shows a radio playlist in a RecyclerView with a play, pause and stop bar, and drives a bound
 * AudioService that does the actual playback. Buttons, row taps and context menu choices send
 * intents to that service, while local broadcasts from the service and from the playlist manager
 * service update the title, time, seek bar and rows. The playlist is either built directly from
 * resource arrays in onCreate, or, when those arrays call for expansion, loaded from a stored JSON
 * file; a failed load falls back to an expansion, and both results arrive through
 * PlaylistManagerReceiver, which hands them to the service. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters. The context menu also opens
 * track info dialogs filled by background tasks, sets sounds behind settings and storage
 * permission checks, shares a track description and issues cache and download commands.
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

public class Shoutcastradio_1586609736_0d4f548ee9
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean sFirstRunPending = true;
    /**
     * One checker instance is shared by all instances of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch colour reported to onToolbarSwatchReady; it is also painted as the
     * background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * -1 marks it as not resolved yet; onCreate fills it from AppTheme.getThemeId, and both share
     * actions pass it to AppTheme.getAppName for their fallback message.
     */
    int themeColor = -1;
    /**
     * Records that the refresh action view should show progress while the menu item did not exist
     * yet; onCreateOptionsMenu consumes it, collapseRefreshAction clears it, and it survives
     * recreation through the saved-state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set whenever the playlist
     * comes from the expandable load path.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a playlist the manager service must expand; it chooses
     * between building the list in onCreate and loading it, and it gates the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 if no autoplay index is
     * pending; both paths clear it afterwards.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Icon and text tint for the control bar; the start value 0xdfffffff is white at alpha 0xdf
     * and stays when no theme colour can be resolved.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Refresh entry of the options menu, or null before the menu exists and when the item was
     * removed; expanding and collapsing its action view go through this reference.
     */
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown by the list; after the service connects it may be swapped for the service's
     * own instance of the same content, so both sides share one object.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and reset only in onDestroy, so it stays non-null after onStop
     * unbinds the service.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from calling bindService again while a connection is still on its way; onStop
     * resets both flags after unbinding.
     */
    private boolean bindingPending = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * pendingSoundType and pendingTrackIndex keep a context menu sound request alive across the
     * settings screen and the permission prompt; -1 means nothing pending, and the paths that end
     * a request reset both together.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags decide which context menu entries appear and whether the matching selections are
     * honoured; ringtone, notification and alarm start disabled while sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share item stays in the options menu and is pinned as an action icon.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and whichever of onServiceConnected or refreshList acts on it first resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoCache cacheState;
    private boolean cacheServiceBound;
    /**
     * Cache service obtained through cacheConnection; while it is null, download and delete
     * requests go out as service intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation at creation, or -1 when the window manager returns no default display.
     */
    private int lastRotation = -1;
    /**
     * Blink phase: titleBlinker shows the time view when this is true and hides it otherwise, then
     * flips the flag.
     */
    private boolean titleVisible = false;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made elsewhere applies after
     * returning to this screen.
     */
    private PlaybackMode downloadMode = PlaybackMode.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on its thread, so runnables posted from task callbacks run on the
     * UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    // State for currently displaying or most recent track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and re-applied in
     * onPrepareDialog; each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; set when the context menu asks for info and cleared
     * when the fetch finishes, fails or is cancelled, and saved across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch for the dialog; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Values displayed by the track info dialog; onPrepareDialog hides the heading, separator line
     * and text of any value that is null or empty, and all of them are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be visible; set just before showDialog and cleared
     * by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by hasNewBadHtml to decide whether live stream metadata must be
     * fetched; restored from the saved-state bundle.
     */
    volatile String lastBadHtml;

    /**
     * Lower-cases the fixed action name and appends a suffix, so it returns radio_event.
     */
    private static String getAnalyticsEvent()
    {
        String action = "Radio";
        return action.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The analytics title comes from the localized activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Shoutcastradio_1586609736_0d4f548ee9_activity_title);
    }

    /**
     * Brings the control bar up to date, but only when the service is bound and holds this
     * activity's playlist. The time comes from getPosition, where -1 means unknown and shows as
     * 0:00; while the service plays, it posts progressUpdater one second later, which then
     * reschedules itself every second until playback stops.
     */
    private void updateProgress()
    {
        if (this.audioService != null && this.isPlayingThisPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                // The title is fetched only while the cached view reference is null, which is the
                // case after onStop or playTrack drop it, so a changed title is picked up on the
                // next update.
                if (this.trackTitleView == null)
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                this.setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null)
                {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else
            {
                this.setTimeText("0:00");
            }
            // Runs for both branches so the play and pause buttons follow the service state even
            // when no track is loaded.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily and caches it; when the layout has no time_current view the text is
     * silently dropped.
     */
    private void setTimeText(String text)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the value is kept for saving and
     * comparison even when the layout has no track_title view.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Compares by content through isSamePlaylist rather than by reference, so a reloaded copy of
     * the same playlist still counts; false whenever the service is unbound or no playlist exists.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (this.audioService != null && this.playlist != null)
        {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
            {
                result = true;
            }
        }

        return result;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause only shows when the service plays this playlist; if it plays another activity's
        // playlist, this screen keeps showing play. When both buttons exist, exactly one of them
        // is visible after each call.
        boolean showPause = isPlaying && Shoutcastradio_1586609736_0d4f548ee9.this.isPlayingThisPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * re-texted, so rapid calls update the visible toast rather than stacking several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to read the stored JSON playlist, handing on the age limit
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586609736_0d4f548ee9_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Publishes the playlist through the manager's static current-playlist slot before starting
     * the SAVE command, since the intent carries only the file name; the manager answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586609736_0d4f548ee9_playlist.json");
        Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from this activity's resource arrays. A skeleton from the
     * expander carries the asset path, automatic source, current shuffle mode, repeat OFF and
     * owner class and goes into the manager's static slot; the intent names the file, title,
     * description and type arrays and asks for a save afterwards. The refresh action shows
     * progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void startPlaylistExpand()
    {
        // Uses the application context, so the service intent is not tied to this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1586609736_0d4f548ee9/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586609736_0d4f548ee9_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586609736_0d4f548ee9_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586609736_0d4f548ee9_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586609736_0d4f548ee9_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586609736_0d4f548ee9_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.expandRefreshAction();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position
    private void syncAudioServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist the new one is handed over directly. If the service holds other
        // content, the method returns and leaves it alone. Otherwise the position carries over:
        // the service's index is kept when its item matches the service's current item, else that
        // item is looked up in the new list by item and then by URI. Example: service index -1
        // while playing item X, which sits at 6 in the new list, so the new list's current index
        // becomes 6.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Callers assign this.playlist to newPlaylist first, so equality here means the
                // service already holds that same playlist and only the playback state needs
                // copying.
                if (!servicePlaylist.equals(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new object reports the same state as
                // the one it replaces.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file exists in the cache service's directory. CacheStatusTask uses it to reconcile cache
     * flags with storage.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Handles the playlist manager's answers. It is registered only between onStart and onStop, so
     * results sent while the activity is stopped do not reach it; onRestart re-issues a load or
     * expand to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean needRefresh = true;
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needRefresh stays true only when the service is bound and holds either no
                // playlist or one with the same content, so the explicit hand-over below neither
                // replaces another activity's playlist nor runs with a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    needRefresh = false;
                }
                // Read before this.playlist is replaced, so getPlaylistMode's fallback uses the
                // shuffle mode of the playlist shown so far rather than the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Every load takes repeat from getRepeatMode and shuffle from getPlaylistMode,
                    // replacing whatever modes the stored playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    // Rebinds the adapter and restores the saved scroll row; the save then writes
                    // the playlist back with the modes just applied.
                    refreshList();
                    savePlaylist();
                    if (needRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A paused service of this playlist restarts the blinking time display for the
                    // reloaded list.
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was usable, so the chain continues with an expansion from the
                // resource arrays, which the manager saves because SAVE_AFTER_EXPANDING is set.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over rules as the loaded case, but without savePlaylist, because the
                // expansion request already asked the manager to save.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    needRefresh = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshList();
                    if (needRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Collapses the progress even when no playlist came back, so the refresh action
                // does not stay expanded.
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist saved
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus, so the
                    // sender has to put an exact constant name in STATUS. Only ERROR_EXPANDING
                    // needs handling: it ends the refresh progress that startPlaylistExpand began.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects audio service broadcasts in the control bar. Every broadcast is dropped while the
     * service is not on this activity's playlist, which also covers the unbound case.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Shoutcastradio_1586609736_0d4f548ee9.this.isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // STATE must hold an exact PlaybackState name: Enum.valueOf throws for null or any
                // other text.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Shows pause already while preparing, stops the blink, and resets seek bar
                    // and time to zero for the new track.
                    case Preparing:
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService != null)
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.setTrackTitle(Shoutcastradio_1586609736_0d4f548ee9.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1586609736_0d4f548ee9.this.updatePlayPauseButtons(true);
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker != null && Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView != null)
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker.stop();
                            Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.seekBar != null)
                            Shoutcastradio_1586609736_0d4f548ee9.this.seekBar.setProgress(0);
                        Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText("0:00");
                        break;
                    // Resets the position, switches to the play button and stops the blink; the
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                    {
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.seekBar == null)
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.seekBar = (SeekBar) Shoutcastradio_1586609736_0d4f548ee9.this.findViewById(R.id.seekbar);
                        }
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.seekBar != null)
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText("0:00");
                        Shoutcastradio_1586609736_0d4f548ee9.this.updatePlayPauseButtons(false);
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker != null && Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView != null)
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker.stop();
                            Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.statusText != null && !Shoutcastradio_1586609736_0d4f548ee9.this.statusText.equals(Shoutcastradio_1586609736_0d4f548ee9.this.getString(R.string.no_track)))
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.setTrackTitle("");
                        }
                        break;
                    }
                    // updateProgress starts the one-second refresh loop of the time display.
                    case Playing:
                        Shoutcastradio_1586609736_0d4f548ee9.this.updateProgress();
                        Shoutcastradio_1586609736_0d4f548ee9.this.updatePlayPauseButtons(true);
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker != null && Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView != null)
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker.stop();
                            Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time display blinks while paused until a later state stops it.
                    case Paused:
                        Shoutcastradio_1586609736_0d4f548ee9.this.updatePlayPauseButtons(false);
                        if (Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker != null)
                            Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's play state follows the
                // service; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = Shoutcastradio_1586609736_0d4f548ee9.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Shoutcastradio_1586609736_0d4f548ee9.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1586609736_0d4f548ee9.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track. When the service is stopped and the
                // title holds real text, the incoming text becomes empty, matching the Stopped
                // branch; e.g. stopped with Song A shown, a new text of Song B leaves the title
                // blank.
                String statusText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                {
                    statusText = Shoutcastradio_1586609736_0d4f548ee9.this.getString(R.string.no_track);
                }
                else if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService != null
                        && Shoutcastradio_1586609736_0d4f548ee9.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Shoutcastradio_1586609736_0d4f548ee9.this.statusText != null
                        && !Shoutcastradio_1586609736_0d4f548ee9.this.statusText.equals(Shoutcastradio_1586609736_0d4f548ee9.this.getString(R.string.no_track)))
                {
                    statusText = "";
                }
                Shoutcastradio_1586609736_0d4f548ee9.this.setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title line; a missing message leaves it unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorText != null)
                    Shoutcastradio_1586609736_0d4f548ee9.this.setTrackTitle(errorText);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR actions between onStart and
     * onStop.
     */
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

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Stores in this activity's private preferences the first fully visible row, or 0 when
     * findFirstCompletelyVisibleItemPosition returns -1, plus the playlist's playback state name
     * and current index. commit writes synchronously, so the values are on disk when it returns;
     * restoreScrollPosition reads listIndex back.
     */
    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list to the row saved under listIndex, 0 when nothing was saved; refreshList
     * calls it after every adapter update.
     */
    private void restoreScrollPosition()
    {
        int pos = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * A named preferences file rather than the per-activity getPreferences, so shuffle and repeat
     * choices live under that file name.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the shown playlist's mode is used, then the
     * service's, and SEQUENTIAL as the last default. A stored name that is no ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String modeName = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stored REPEAT_MODE or OFF; unlike the shuffle mode it has no fallback to the playlist or the
     * service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String modeName = this.getPrefs().getString("REPEAT_MODE", null);
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object after onServiceConnected adopted it, then persists the name and toasts the message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
            this.playlist.shuffleMode = mode;
        AudioService service = this.audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter, then to the local playlist, then to
     * preferences; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens that may act as this activity's parent, from the
        // activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the fixed key material.
        return Shoutcastradio_1586609736_0d4f548ee9.sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * -1 means no swatch was found, leaving the control bar background as the layout defines it;
     * the overlay colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int overlayColor)
    {
        if (toolbarSwatchRgb != -1)
        {
            this.toolbarColor = toolbarSwatchRgb;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(overlayColor);
    }

    /**
     * With overlayRgb -1 the text colour of the toolbar_theme theme is used, and if that attribute
     * does not resolve the previous primaryColor stays. The secondary colour is derived from the
     * primary through the same theme. SRC_IN filters replace each icon's colour while keeping its
     * alpha shape.
     */
    private void applyToolbarColors(int overlayRgb)
    {
        if (overlayRgb == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int overlayTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = overlayTextColor;
            }
        }
        else
        {
            this.primaryColor = overlayRgb;
        }

        this.secondaryColor = this.primaryColor;
        int controlsThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (controlsThemeId != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, controlsThemeId), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(this.primaryColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
        {
            curTime.setTextColor(this.primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1586609736_0d4f548ee9_activity_title);

        // The control bar is a ViewStub filled with radio_controls here; this has to happen before
        // the button lookups below, since play, pause and stop live in that layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the radio_controls layout gives its root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // Hide view stub because there are no controls
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; fixed size tells RecyclerView that adapter
        // changes do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once per instance; -1 marks it unresolved.
        if (this.themeColor == -1)
        {
            this.themeColor = AppTheme.getThemeId(this);
        }

        // Restores dialog state saved by onSaveInstanceState under the same keys. stateRestored
        // becomes true when the track info dialog was showing or a fetch was under way, which
        // changes the age limit passed to the playlist load below.
        boolean stateRestored = false;
        if (savedInstanceState != null)
        {
            stateRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = stateRestored;
            // Key string as written by onSaveInstanceState; both must match exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) stateRestored = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not replay an
        // autoplay request.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.needsPlaylistRefresh = false;
        // When the manager is not already working on this playlist, the list is either built here
        // or a load is started; otherwise a load or expansion from an earlier instance is still
        // running and its broadcast will deliver the list.
        if (!Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1586609736_0d4f548ee9_track_types,
                    R.array.Shoutcastradio_1586609736_0d4f548ee9_track_files);
            // Non-expandable playlists are built synchronously from the four resource arrays with
            // repeat OFF and the remembered shuffle mode, and no refresh menu item is kept.
            if (!this.playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1586609736_0d4f548ee9/radio_playlist_33";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Shoutcastradio_1586609736_0d4f548ee9_track_files,
                        R.array.Shoutcastradio_1586609736_0d4f548ee9_track_titles,
                        R.array.Shoutcastradio_1586609736_0d4f548ee9_track_descriptions,
                        R.array.Shoutcastradio_1586609736_0d4f548ee9_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
            else
            {
                this.needRefreshAction = true;
                // Fresh start: the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with
                // restored dialog state the value passed is 0.
                long maxAge = !this.showingTrackInfo && !stateRestored ? 24 * 60 * 60 * 1000 : 0;
                this.startPlaylistLoad(maxAge);
            }
        }
        else
        {
            // A recreated activity already has playlistExpandable from the bundle; only a fresh
            // start recomputes it.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1586609736_0d4f548ee9_track_types,
                        R.array.Shoutcastradio_1586609736_0d4f548ee9_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running keeps the refresh action in its progress state.
            if (this.isExpanding())
            {
                this.expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get default display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // Applies theme colours now; the swatch callback may override them later.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.downloadMode = PodcastPreferences.getPlayMode(this);
        // Binds with BIND_AUTO_CREATE, which creates the service if needed; the START action and
        // PLAYER_TYPE extra travel with the bind intent, and the connection arrives later in
        // playerConnection.
        if (!this.serviceBound && !this.bindingPending)
        {
            this.bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its reference is null, and onStop unregisters and
        // nulls all three, so every start registers each of them once.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // On a restart audioService still holds the reference from the earlier binding, so the
        // controls refresh before the new connection arrives; on a first start it is null and
        // nothing happens.
        this.updateProgress();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: a list last expanded is expanded
        // again, a saved list is reloaded with a one-day limit, and other manager states cause no
        // request.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload if the saved playlist is older than a day
                this.startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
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
        // Saves the scroll row and playback position each time the screen loses focus.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so no second SAVE is
        // queued behind a write already in progress.
        if (this.playlistExpandable && !Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null)
        {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinds but keeps audioService; both flags are reset so the next onStart binds again.
        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these references makes updateProgress re-read the title, and the position
        // handler leaves the seek bar alone until it is looked up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears any pending progress request for the refresh action.
        this.collapseRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch and clears the item before the base class tears the
        // activity down.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks a configuration-change hand-over; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Blink step for a paused player: each tick toggles the time view between visible and
     * INVISIBLE, which keeps its layout space. It is started on Paused and stopped on Preparing,
     * Stopped and Playing, where the view is forced visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView != null)
            {
                if (Shoutcastradio_1586609736_0d4f548ee9.this.titleVisible)
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Shoutcastradio_1586609736_0d4f548ee9.this.titleVisible = !Shoutcastradio_1586609736_0d4f548ee9.this.titleVisible;
            }
        }
    });

    /**
     * One step of the once-per-second time loop. It reads the position, moves the seek bar if one
     * was looked up and updates the time text, showing 0:00 when the position is -1; SeekBar
     * clamps the -1 progress to its minimum. While the service plays, the step posts itself again
     * 1000 ms later, and the loop ends at the first step that finds playback stopped.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService != null)
            {
                if (Shoutcastradio_1586609736_0d4f548ee9.this.seekBar != null)
                {
                    int seekPosition = Shoutcastradio_1586609736_0d4f548ee9.this.audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        String positionText = TimeFormatter.format(seekPosition);
                        Shoutcastradio_1586609736_0d4f548ee9.this.seekBar.setProgress(seekPosition);
                        Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText(positionText);
                    }
                    else
                    {
                        Shoutcastradio_1586609736_0d4f548ee9.this.seekBar.setProgress(seekPosition);
                        Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService.isPlaying())
                    {
                        Shoutcastradio_1586609736_0d4f548ee9.this.seekBar.postDelayed(Shoutcastradio_1586609736_0d4f548ee9.this.progressUpdater, 1 * 1000);
                    }
                }
                else
                {
                    int seekPosition = Shoutcastradio_1586609736_0d4f548ee9.this.audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        String positionText = TimeFormatter.format(seekPosition);
                        Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText(positionText);
                    }
                    else
                    {
                        Shoutcastradio_1586609736_0d4f548ee9.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService.isPlaying())
                    {
                        Shoutcastradio_1586609736_0d4f548ee9.this.timeCurrentView.postDelayed(Shoutcastradio_1586609736_0d4f548ee9.this.progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Writes the keys onCreate reads back. The track info item is stored only while a fetch is
     * pending, and the dialog's scroll offset is read from the live view only while the dialog
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Connection to the audio service, opened in onStart and in playTrack and closed in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service object out of the binder's serviceRef; the binder has to be a
            // ServiceBinder or the cast throws.
            Shoutcastradio_1586609736_0d4f548ee9.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1586609736_0d4f548ee9.this.serviceBound = true;

            // The controls are refreshed first, and a paused player of this playlist starts the
            // blinking time display.
            Shoutcastradio_1586609736_0d4f548ee9.this.updateProgress();
            if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService != null && Shoutcastradio_1586609736_0d4f548ee9.this.isPlayingThisPlaylist())
            {
                if (Shoutcastradio_1586609736_0d4f548ee9.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker != null)
                        Shoutcastradio_1586609736_0d4f548ee9.this.titleBlinker.start();
                }
            }

            // Playlist hand-over: a service with no or an empty playlist receives this one with
            // autoplay off; a service already holding the same content lends its own instance,
            // which replaces this.playlist and is bound to the adapter so index and modes are
            // shared; a service holding other content keeps it.
            if (Shoutcastradio_1586609736_0d4f548ee9.this.playlist != null && Shoutcastradio_1586609736_0d4f548ee9.this.audioService != null)
            {
                Playlist sharedPlaylist = Shoutcastradio_1586609736_0d4f548ee9.this.audioService.getPlaylist();
                if (sharedPlaylist == null || sharedPlaylist.size() == 0)
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.audioService.setPlaylist(Shoutcastradio_1586609736_0d4f548ee9.this.playlist);
                    Shoutcastradio_1586609736_0d4f548ee9.this.audioService.playerType = 3;
                    Shoutcastradio_1586609736_0d4f548ee9.this.audioService.setAutoPlay(false);
                }
                else if (Shoutcastradio_1586609736_0d4f548ee9.this.playlist.isSamePlaylist(sharedPlaylist))
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.playlist = sharedPlaylist;
                    Shoutcastradio_1586609736_0d4f548ee9.this.audioService.playerType = 3;
                    Shoutcastradio_1586609736_0d4f548ee9.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1586609736_0d4f548ee9.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(sharedPlaylist);
                    }
                }

                // If autoplay was requested, play that track
                if (Shoutcastradio_1586609736_0d4f548ee9.this.autoPlayTrack >= 0)
                {
                    // A pending autoplay index wins over needsPlaylistRefresh, and each request is
                    // consumed once.
                    Shoutcastradio_1586609736_0d4f548ee9.this.playTrack(Shoutcastradio_1586609736_0d4f548ee9.this.autoPlayTrack);
                    Shoutcastradio_1586609736_0d4f548ee9.this.autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (Shoutcastradio_1586609736_0d4f548ee9.this.needsPlaylistRefresh)
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Shoutcastradio_1586609736_0d4f548ee9.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the shared audio_cache.dat and then
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Shoutcastradio_1586609736_0d4f548ee9.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1586609736_0d4f548ee9.this.cacheServiceBound = true;

            Shoutcastradio_1586609736_0d4f548ee9.this.audioCacheService.selectCache("audio_cache.dat");
            Shoutcastradio_1586609736_0d4f548ee9.this.audioCacheService.mergeCache("Shoutcastradio_1586609736_0d4f548ee9_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Dropping the connection also forgets the cached state object.
            Shoutcastradio_1586609736_0d4f548ee9.this.cacheServiceBound = false;
            Shoutcastradio_1586609736_0d4f548ee9.this.cacheState = null;
        }
    };

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Managed dialogs are created once per id and cached until removeDialog; onPrepareDialog then
     * runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Shoutcastradio_1586609736_0d4f548ee9.this.showingTrackInfo = false;
                }
            })
            .create();
            break;
        case TRACK_INFO_PROGRESS_DIALOG:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch, forgets the item and removes
            // the dialog so the next request builds a new one; with no task running nothing
            // happens.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoTask != null)
                    {
                        Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoTask.cancel(true);
                        Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoTask = null;
                        Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoItem = null;
                        Shoutcastradio_1586609736_0d4f548ee9.this.removeDialog(Shoutcastradio_1586609736_0d4f548ee9.TRACK_INFO_PROGRESS_DIALOG);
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
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // Skips filling unless a result is meant to be shown and the dialog view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null)
            {
                return;
            }
            // Falls back to track_has_no_title for a null or empty title.
            TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                String titleText = this.getString(R.string.track_has_no_title);
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                {
                    titleText = this.trackInfoTitle;
                }
                title.setText(titleText);
            }

            // Artist, album, year, stream info and description follow one pattern: heading,
            // separator line and text are shown together for a non-empty value and all set to GONE
            // otherwise, so an empty section leaves no gap.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null)
                {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null)
                {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null)
                {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null)
                {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null)
                {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null)
                {
                    year.setVisibility(View.GONE);
                }
            }

            // trackInfoShoutcast holds the multi-line stream statistics built by showTrackInfo;
            // file tracks set it to an empty string, which hides this section.
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null)
                {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null)
                {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null)
                {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling at once could be clamped against the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null)
                {
                    description.setVisibility(View.GONE);
                }
            }
            break;
        // The fetch starts here: showDialog with this id arrives with trackInfoItem set, and the
        // task's result later replaces this dialog with TRACK_INFO_DIALOG.
        case TRACK_INFO_PROGRESS_DIALOG:
        {
            AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                final AudioItem infoItem = item;
                // Live streams: metadata is fetched only when hasNewBadHtml reports the URI as
                // different from lastBadHtml; otherwise the dialog opens at once with empty
                // metadata.
                if (item.type.isLiveStream())
                {
                    boolean needNewHtml = this.hasNewBadHtml(item.uri);
                    if (needNewHtml)
                    {
                        this.trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata)
                            {
                                Shoutcastradio_1586609736_0d4f548ee9.this.showTrackInfo(infoItem, metadata);
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    this.showTrackInfo(infoItem, StreamMetadata.empty());
                    return;
                }

                this.trackInfoItem = item;
                // Shared completion for asset and file tasks. It clears the fetch state, then on
                // the UI thread removes the progress dialog, stores the tags with the title
                // falling back to the item's title, empty stream info and the item's description,
                // resets the scroll and shows the info dialog.
                TrackInfoTask.Listener completion = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year)
                    {
                        Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoTask = null;
                        Shoutcastradio_1586609736_0d4f548ee9.this.trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Shoutcastradio_1586609736_0d4f548ee9.this.removeDialog(Shoutcastradio_1586609736_0d4f548ee9.TRACK_INFO_PROGRESS_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder: folder radio and uri a.mp3
                // give radio/a.mp3, and a null or empty folder uses the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(completion);
                    this.trackInfoTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folderName = this.playlist != null ? this.playlist.folder : null;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An unreadable asset ends the fetch: state is cleared and the progress
                        // dialog is removed on the UI thread, so no info dialog appears.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Shoutcastradio_1586609736_0d4f548ee9.this.removeDialog(Shoutcastradio_1586609736_0d4f548ee9.TRACK_INFO_PROGRESS_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is passed by its URI to LocalInfoTask, which reports through the
                // same completion.
                LocalInfoTask task = new LocalInfoTask(completion);
                this.trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            else
            {
                // With no item to fetch the dialog is removed through the handler, so the removal
                // runs after showDialog has returned instead of during preparation.
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Shoutcastradio_1586609736_0d4f548ee9.this.removeDialog(Shoutcastradio_1586609736_0d4f548ee9.TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * Shows stream details for a live item. Fetch state is cleared on the calling thread, and the
     * dialog work is posted to the handler. Metadata counts as present only when it is not null
     * and not, by reference, the object StreamMetadata.empty() returns.
     */
    private void showTrackInfo(final AudioItem infoItem, final StreamMetadata metadata)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String shoutcastInfo = "";
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // A song title is appended after a blank line: item Station with song Tune
                        // gives Station, two line separators, then Tune.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = infoItem.title + lineSep + lineSep + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = infoItem.title;
                        }

                        // A non-zero status reads as online. The statistics text is status,
                        // current and unique listeners, peak, maximum and bitrate, each line ended
                        // by the platform separator except the last.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String statusLine = status + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        String peakLine = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        String maxLine = getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        String bitrateLine = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastInfo = statusLine + peakLine + maxLine + bitrateLine;
                    }
                    else
                    {
                        trackInfoTitle = infoItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream items carry no artist, album or year here, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    hasNewBadHtml(infoItem.uri);
                }
            });
        }
    }

    /**
     * Builds a two-button dialog where both buttons share okClickListener, which tells them apart
     * by its which argument; back presses and outside touches go to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First gate for sound actions from API level M on: the request is remembered, and OK opens
     * the system screen for modifying settings of this package with request code 50, whose return
     * lands in onActivityResult; Cancel or dismissal clear the pending request.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex)
    {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try to change setting
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second gate: storage write permission. If it is missing, either a rationale dialog or a
     * direct request follows, using the sound type, menu group 1, 2 or 3, as request code so
     * onRequestPermissionsResult can tell the sound type from it. If granted, the group maps to a
     * RingtoneManager type and the pending request is cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        int result;

        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;

        result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show the reason for needing the permission
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which was set from soundType before the
                                        // dialog opened.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1586609736_0d4f548ee9.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request the permission to be granted
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                return;
            }
        }
        else
        {
            switch (soundType)
            {
                case MENU_GROUP_RINGTONE:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Return from the settings screen. Success is judged by checking canWriteSettings again, not
     * by resultCode; on success the stored request continues to the storage check, otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1)
                {
                    this.setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes here are the sound menu groups chosen in setSoundWithPermission. A grant sets
     * the sound for the remembered track; a denial or an empty result array does nothing. Pending
     * state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id, which is
     * how onContextItemSelected gets both back. An invalid index adds nothing, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneAllowed && this.hasPhoneService())
        {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed)
        {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed)
        {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed)
        {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids; 1 to 3 double as permission request codes, and 11 to 19 are handled
     * in the nested switch of onContextItemSelected.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Item id -1 goes to the base class. Otherwise the group picks the action and the item id is
     * the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Sets the item before showDialog because onPrepareDialog starts the fetch from it.
            case MENU_GROUP_TRACK_INFO:
                if (this.playlist != null)
                {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null)
                    {
                        trackInfoItem = infoItem;
                        this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Set ringtone
                if (this.ringtoneAllowed)
                {
                    // Ringtone, notification and alarm share a two-step path: write-settings
                    // access first, which canWriteSettings reports as granted below API level M,
                    // then storage permission in setSoundWithPermission.
                    boolean canWriteSettings = this.canWriteSettings();
                    if (canWriteSettings)
                    {
                        this.setSoundWithPermission(MENU_GROUP_RINGTONE, itemId);
                    }
                    else
                    {
                        this.requestWriteSettings(MENU_GROUP_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                // Set notification sound
                if (this.notificationAllowed)
                {
                    boolean canWriteSettings = this.canWriteSettings();
                    if (canWriteSettings)
                    {
                        this.setSoundWithPermission(MENU_GROUP_NOTIFICATION, itemId);
                    }
                    else
                    {
                        this.requestWriteSettings(MENU_GROUP_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                // Set alarm sound
                if (this.alarmAllowed)
                {
                    boolean canWriteSettings = this.canWriteSettings();
                    if (canWriteSettings)
                    {
                        this.setSoundWithPermission(MENU_GROUP_ALARM, itemId);
                    }
                    else
                    {
                        this.requestWriteSettings(MENU_GROUP_ALARM, itemId);
                    }
                }
                break;
            // Shares a text describing the chosen track through ACTION_SEND; a missing item or
            // playlist shows an error toast instead.
            case MENU_GROUP_SHARE:
                if (this.shareAllowed)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        String message;
                        if (shareItem != null)
                        {
                            message = describeTrack(shareItem);
                            if (message.length() == 0)
                            {
                                message = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                        this.startActivity(shareIntent);
                }
                break;
            default:
                switch (groupId)
                {
                // Download then play, only for downloadable non-stream items: a PLAY intent
                // carries track index, player type, playlist id, manager prefix, optional title
                // and a pending reload of the stored playlist. It is wrapped in a PendingIntent
                // with a fresh IdGenerator request code, since PendingIntents whose intents match
                // and whose request codes are equal are one object, and handed to the cache
                // service directly or through a DOWNLOAD intent with AUTOPLAY set.
                case MENU_GROUP_DOWNLOAD_PLAY:
                {
                    if (this.playlist != null)
                    {
                        AudioItem playItem = this.playlist.getItem(itemId);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                        {
                            int playRequestCode = IdGenerator.next();
                            Intent intent;
                            Playlist expanded = this.playlist;
                            String titleText = playItem.title;
                            intent = new Intent(
                                    "com.mivorio.dev288282.app335976.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                            if (expanded != null)
                            {
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", expanded.id);
                            }
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.getPrefix());
                            if (titleText != null && !titleText.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", titleText);
                            }
                            Intent playlistLoadIntent = Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1586609736_0d4f548ee9_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(playItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                // Analyze content
                                this.getAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586609736_0d4f548ee9");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download with AUTOPLAY false, again only for downloadable non-stream
                // items; the bound cache service is called directly when available.
                case MENU_GROUP_DOWNLOAD:
                {
                    if (this.playlist != null)
                    {
                        AudioItem dlItem = this.playlist.getItem(itemId);
                        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream())
                        {
                            Intent intent;
                            if (this.audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", dlItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            else
                            {
                                this.audioCacheService.startDownload(dlItem.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null)
                        {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_CACHED:
                    this.playTrack(itemId);
                    // Analyze content
                    this.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586609736_0d4f548ee9");
                    break;
                // Pause, stop and reset act on the player only when the chosen row is the current
                // track of this playlist inside the service.
                case MENU_GROUP_PAUSE:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId);
                        if (isPlayingThisPlaylist)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId);
                        if (isPlayingThisPlaylist)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Reset stops a current track and sets its cache status to NONE; for any other row
                // only the cache status is reset, which needs the bound cache service. The list is
                // redrawn when something changed.
                case MENU_GROUP_RESET:
                {
                    boolean needRefresh = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId);
                        if (isPlayingThisPlaylist)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();

                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setStatus(this.playlist.getUri(itemId), CacheItem.CacheState.NONE);
                            }
                            needRefresh = true;
                        }
                        else
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setStatus(this.playlist.getUri(itemId), CacheItem.CacheState.NONE);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletion goes to the cache service directly when bound, otherwise as a DELETE
                // intent.
                case MENU_GROUP_DELETE:
                    if (this.playlist != null)
                    {
                        AudioItem delItem = this.playlist.getItem(itemId);
                        if (delItem != null)
                        {
                            if (this.audioCacheService == null)
                            {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", delItem.uri);
                                this.startService(intent);
                            }
                            else
                            {
                                this.audioCacheService.delete(delItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            }

        return true;
    }

    /**
     * Binds the playlist to the list: the adapter is created on the first call with this activity
     * as context and both listeners, and later calls swap its playlist. The saved scroll row is
     * then restored, and a pending autoplay or needsPlaylistRefresh start is served.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1586609736_0d4f548ee9);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isSharingSameContent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on other content, so
                // running playback is not interrupted; the request is cleared even when it is not
                // honoured. Example: the service plays another playlist, so autoPlayTrack is
                // discarded.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSharingSameContent))
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.needsPlaylistRefresh = false;
            }
            else if (this.needsPlaylistRefresh)
            {
                boolean isSharingSameContent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSharingSameContent))
                {
                    this.playTrack(0);
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        this.playTrack(index);

        // Analyze content
        this.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586609736_0d4f548ee9");
    }

    /**
     * Sets the current index, hands the playlist to the service and sends a PLAY intent with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service is
     * not known yet.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(index) : null;

        if (playItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null; // Force title to be updated

            // If the connection was lost, the same intent binds again; otherwise the controls
            // refresh at once.
            if (!this.serviceBound)
            {
                this.bindingPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateProgress();
            }
        }
    }

    /**
     * Share is pinned as an action with its icon when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a progress request that arrived before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareMenuEnabled)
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
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.expandRefreshAction();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Clearing startProgressWhenReady here also cancels a request made before the menu existed.
     */
    private void collapseRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private boolean isExpanding()
    {
        return Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.isExpanding(this);
    }

    /**
     * Expands the refresh action view to show progress now, or defers it until onCreateOptionsMenu
     * finds the item.
     */
    private void expandRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;

        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (itemId)
        {
            // Manual refresh saves the scroll row and rebuilds the list from the resource arrays.
            case R.id.refresh:
                this.saveListState();
                this.startPlaylistExpand();
                // Analyze content
                this.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586609736_0d4f548ee9");
                result = true;
                break;
            // Share text: the service's now-playing text wrapped in listening_to, with the item
            // URI appended for remote items; otherwise a description of this playlist's current
            // track; the app name message when both are empty.
            case R.id.share:
            {
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, message);
                    }
                    else
                    {
                        message = "";
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isRemote())
                    {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + curItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(this.playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Shuffle choices leave result false, so the base class also receives the item after
            // the mode is set.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                break;
            // Repeat choices apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    result = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }

        if (result)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * service also counts as a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int titleResId;
        switch (soundType)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            titleResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            titleResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            titleResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(titleResId);
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports
     * MEDIA_MOUNTED_READ_ONLY and fails this check.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean isMounted = false;

        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            isMounted = true;
        }

        return isMounted;
    }

    // Tests whether the app may modify system settings, which setting a ringtone requires.
    private boolean canWriteSettings()
    {

        // Below API level M there is no runtime check for this, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for the ringtone type; each failure shows a toast. A passing item goes to
     * SetRingtoneService together with the playlist folder and the sound type.
     */
    private void setRingtone(int index, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Radio stream not supported
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    // Can't set ringtone on WiFi tablet
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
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

    // View.OnClickListener
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            // Invalid call
            return;
        }

        int buttonId = view.getId();
        // Play hands this playlist to the service and starts its current index, 0 without a
        // playlist, even if another playlist was playing.
        if (buttonId == R.id.play)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                this.startService(intent);

                // Analyze content
                this.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586609736_0d4f548ee9");
            }
        }
        else if (buttonId == R.id.pause)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (buttonId == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if (buttonId == R.id.prev)
        {
            // isPlayingThisPlaylist implies a non-null service. Otherwise the local cursor moves
            // and the rows redraw to show the new current track.
            if (this.isPlayingThisPlaylist())
            {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (buttonId == R.id.next)
        {
            if (this.isPlayingThisPlaylist())
            {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            else if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistMode.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the local
            // playlist's mode or OFF.
            Playlist.RepeatMode currentMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode)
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
     * Builds the share line: title plus a bracket of the non-empty album, artist and year joined
     * by commas, the URI appended for remote items, and the URI alone when there is no title.
     * Example: title Song, album Live, artist Band and no year give Song (Live, Band). The result
     * is always wrapped in the listening_to string, even when empty.
     */
    private String describeTrack(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                String subTitle = null;
                if (hasAlbum || hasArtist || hasYear)
                {
                    subTitle = title + " (";
                    if (hasAlbum)
                    {
                        subTitle = subTitle + album;
                        if (hasArtist)
                        {
                            subTitle = subTitle + ", " + artist;
                        }
                        if (hasYear)
                        {
                            subTitle = subTitle + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        subTitle = subTitle + artist;
                        if (hasYear)
                        {
                            subTitle = subTitle + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        subTitle = subTitle + year;
                    }
                    subTitle = subTitle + ")";
                }
                else
                {
                    subTitle = title;
                }
                if (item.isRemote())
                {
                    if (subTitle.length() > 0)
                    {
                        subTitle = subTitle + " ";
                    }
                    subTitle = subTitle + item.uri;
                }
                trackTitle = subTitle;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; with lastBadHtml null every
     * non-null URI counts as new.
     */
    private boolean hasNewBadHtml(String html)
    {
        boolean result = false;

        if (html != null && !html.equals(this.lastBadHtml))
        {
            result = true;
        }

        return result;
    }

    // Checks the cache state of every track against the files on storage and the player state
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Has to be set before execute; the task reads the activity's fields from its worker
         * thread.
         */
        Shoutcastradio_1586609736_0d4f548ee9 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Without a bound cache service nothing is checked and the result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = isExternalStorageMounted();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean sameContent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For other content the current item is a placeholder, and the per-track state
                    // update below is skipped anyway because it needs sameContent.
                    AudioItem currentItem = sameContent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Flag and storage must agree: a cached item whose file is gone,
                                // or whose storage is unmounted, loses its on-device flag; a
                                // DOWNLOADED item not yet flagged gets the flag when its file
                                // exists and otherwise drops to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start once the network is up, for downloadable
                                // non-stream tracks; PLAYING or STREAMING on a track other than
                                // the service's current one is reset to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameContent || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache status mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change otherwise.
                            if (sameContent && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; an item whose flag
                    // already matches its file skips the changed flag through continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setOnDevice(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
