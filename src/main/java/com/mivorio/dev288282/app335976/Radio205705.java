/*
 * Shows a playlist of radio streams and audio tracks and drives playback through a bound audio
 * service. In onStart the activity binds to that service and registers local receivers; it hands
 * the service its playlist and sends play, pause, stop, previous and next as service intents. The
 * service reports state, position, title and error changes back through local broadcasts, which
 * update a small control bar with the title, elapsed time and play/pause buttons. The playlist
 * comes from one of two places: it is built at once from resource arrays, or a playlist manager
 * service loads, expands and saves it and then reports back by broadcast. A per-row context menu
 * offers sound setting, sharing, track info, caching and per-track playback. Track info is fetched
 * by background tasks while a progress dialog shows, and the resulting info dialog's contents
 * survive rotation through the saved instance state.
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
 * Activity that is also the click listener for its control buttons and the row-click and
 * row-context-menu listener for PlaylistAdapter, so taps and long presses on rows come straight
 * back to onTrackClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio205705 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Name of the stored playlist file. The same name goes into the load, save and expand intents
     * and into the reload PendingIntent built for download-and-play, so all of them act on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio205705_playlist.json";

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached for the given style string.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means the theme has not been looked up yet. onCreate fills it once from AppTheme, and the
     * share actions pass it back to AppTheme to get the app name for the fallback share text.
     */
    int themeId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * and restored with the instance state, and the Stopped and now-playing handlers compare it
     * with the no-track string.
     */
    private String statusText;

    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * decides three things: whether the playlist is loaded through the manager, whether it is
     * saved in onStop, and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver is null while unregistered. onStart creates and registers a receiver only when
     * its field is null, and onStop unregisters it and nulls the field, so no receiver is ever
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The Stopped branch of the state receiver looks this up lazily, and onStop clears it; while
     * it is null the progress code updates only the time text.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Lookups cached on first use by setTrackTitle and setCurrentTimeText. trackTitleView is
     * nulled in onStop and after a track is started, and that null is what makes updatePlaybackUi
     * copy the service's now-playing text into the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the connection drops.
     * bindRequested keeps onStart from binding a second time while a bind is pending; onStop
     * clears both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Overwritten in onStart with the mode stored in PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Service instance taken from the binder. It is null before the connection and after
     * onDestroy, and every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background cache pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list of rows and its linear layout manager. The scroll helpers read the first fully
     * visible row from the manager and later scroll back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist the screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the instance the playlist manager delivers after a load or
     * expand.
     */
    private Playlist playlist;

    private boolean showShareAction = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache serviceHolder;

    private static boolean autoPlayAllowed = true;

    /**
     * Keeps the refresh action in the options menu; onCreate sets it for expandable playlists and
     * it is saved across configuration changes.
     */
    private boolean needRefresh;
    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner then, and startRefreshAnimation clears the flag once
     * it has really started.
     */
    private boolean progressRunning;
    /**
     * Refresh menu item, or null when the menu is not built yet or the item was removed;
     * startRefreshAnimation and stopRefreshAnimation act on it only when it is set.
     */
    private MenuItem refreshItem;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu group ids) and
     * row index kept while a write-settings or storage permission is being requested. -1 in both
     * means nothing is pending, and every deny, cancel or finish path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * applyToolbarColors overwrites these when an accent colour is passed or the toolbar theme
     * attribute resolves; otherwise the initial value stays.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Primary colour from the toolbar swatch, used as the background of the control bar.
     */
    private int toolbarColor;

    /**
     * Content view of the info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, filled by setTrackInfo and saved and restored with the instance
     * state, so the managed dialog can be rebuilt with the same text after rotation.
     * trackInfoScrollY holds the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved across rotation so onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and it is set back to null when its result arrives.
     */
    TrackInfoTask loadTask;
    /**
     * Uri of the last live stream whose metadata came back as the empty sentinel. isNewUrl
     * compares against it so that stream is shown with empty metadata at once instead of being
     * queried again; any real result clears it.
     */
    volatile String lastBadHtml;
    /**
     * When true, the first track is played once the service connects or the playlist view is
     * updated; each of those paths clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over its non-configuration instance, cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. The service
     * connection or updatePlaylistView plays it once both a service and a playlist exist, then
     * resets it to -1.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * Each tick flips the time text between visible and invisible, with timerToggle holding the
     * next visibility, which makes a paused time blink. Every stop path (stopBlinking and the
     * Playing, Preparing and Stopped states) also forces the text visible, so the blink never
     * leaves it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timerToggle ? View.VISIBLE : View.INVISIBLE);
                timerToggle = !timerToggle;
            }
        }
    }
    );

    /**
     * True while the info dialog should be showing. OK or cancel clears it; it is saved across
     * rotation, and onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showTrackInfo;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * Gates for the ringtone, notification, alarm and share row actions, checked both when the
     * context menu is built and when a choice is handled; showShareMenu gates the share action in
     * the options menu.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareMenu = true; // menu
    private boolean timerToggle = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run there and can touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * On connect the activity takes the service out of the binder, refreshes the controls and
     * resumes the paused blink. It then reconciles playlists: a non-empty matching service
     * playlist is adopted so both sides share one instance, and an empty or missing one is
     * replaced by the activity's playlist. Last, a requested start index is played, or else the
     * first track if autoPlayFirst is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            updatePlaybackUi();
            // A paused track of this playlist starts the time text blinking, as a Paused broadcast
            // would have done had the screen been listening.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Using the service's instance instead of the activity's means the list rows
                    // show the index and state the service is actually using.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // The index from the launching intent wins over autoPlayFirst, and the return
                // makes sure only one track is started.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect this selects the named cache file and merges this screen's cache file into it; a
     * disconnect clears the cache flags and references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio205705_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHolder = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * The text is stored in statusText first, even if the view cannot be found, so saved state and
     * later comparisons still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the time view on first use; if the layout has none the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each run reads the service position once and shows it as formatted time, with -1 meaning no
     * position and showing 0:00. The runnable reposts itself after 1000 ms only while the service
     * reports playing, so the tick stops on its own after a pause or stop. It is posted through
     * the seek bar when one exists, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    hasTimeDisplay();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fixed answers describing this screen's controls: no seek bar, a time display, a now-playing
     * text, and no cache sync. Each method returns a constant.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Reads the repeat mode that setRepeatMode stored under REPEAT_MODE, or OFF when nothing is
     * stored. valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        String savedMode = getSettingsPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Lower-cases the type word and appends a suffix, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starting is allowed before the time view is found; the blink runnable checks for the view
     * itself.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the text visible, because the blink may have ended on its hidden phase.
     * Nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null uri other than the last stream that returned empty metadata. For
     * example, after lastBadHtml is set to a stream's uri, asking about that uri gives false and
     * the dialog shows empty metadata without a new fetch.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Looks for the named file under the cache service's directory. It returns false with no cache
     * service or with a null or empty name, so callers treat those cases as not on the device.
     */
    private boolean isCachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Stream form: album, artist and year are passed as empty strings, so those sections are
     * hidden in the dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * Called by the info task listeners. It clears the load state and switches from the progress
     * dialog to the info dialog on the handler's thread, which is the main thread the activity was
     * built on. A file's tags give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
        // These are cleared before the post, so a rotation from here on saves no item to re-fetch
        // and a new info request can start.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so it is not shown
                    // again after a configuration change; the next request builds it anew.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, metadata, album, artist, year);
                    // New content starts at the top; a saved scroll offset only applies when the
                    // dialog is restored after rotation.
                    trackInfoScrollY = 0;
                    showTrackInfo = true;
                    showDialog(DIALOG_SHOW_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog texts. Real stream metadata gives a title with the song appended and a
     * stream section listing online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. No metadata, or the shared empty instance, gives just the item title
     * and a blank stream section.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata, String album, String artist, String year) {
        String shoutcastText;
        // Identity check against the shared empty instance, the same sentinel the stream listener
        // uses to mark a bad uri.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For an item titled Jazz FM and a song title Blue this gives Jazz FM, an empty line,
            // then Blue; an empty song title leaves just Jazz FM.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blank for a stream, so onPrepareDialog hides those sections.
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }

    // Brings the newly loaded playlist in line with the one the audio service is playing.
    private void syncPlaylistWithService(Playlist newList) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is handed over unchanged apart from its
            // playback state.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different instance, the new list takes over the
                // service's position only if both describe the same playlist. A different playlist
                // ends the method early, and the service keeps its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first by item equality and then by uri. Example: service index 4, but its
                    // playing item is at row 2 of the new list, so the new list's index becomes 2.
                    int oldCurrent = servicePlaylist.getCurrentIndex();
                    if (oldCurrent == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldCurrent), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldCurrent = newList.indexOf(oldItem);
                            if (oldCurrent == -1) {
                                oldCurrent = newList.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldCurrent = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(oldCurrent)) {
                        newList.setCurrentIndex(oldCurrent);
                    }
                }
                // Copies the service's playback state into the list before the service takes it
                // over.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used: only
     * whether settings can now be written decides between finishing the pending sound request and
     * dropping it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // We might be waiting to call setAsSound after getting permission to modify settings
        if (requestCode == REQ_CODE_WRITE_SETTINGS_AS_SOUND) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar and indicator buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and asks it to start at the list's current
                // index, or at index 0 with no playlist. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio205705");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, stepping is left to the service. Otherwise
                // only the list's current index moves and the rows are redrawn, and no playback
                // starts.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if (playlist != null) {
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; setPlayMode stores the new mode and shows
                // it in a toast.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action. Groups 1 to 4 and
     * 6 match the entries onCreateItemContextMenu adds (Menu.FIRST is 1); groups 11 to 19 are also
     * handled here. Any handled group returns true even when a guard skipped the action, and the
     * download-and-play and play groups log one play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 is no row position, so the base class handles the item.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logPlayEvent = false;
        String errorMessage = null;

        int groupId = item.getGroupId();
        switch(groupId) {
            case 1:
                // Set as ringtone
                if (showRingtoneAction) {
                    // From API level M on, writing system settings needs a grant from the user.
                    // Without it, the type and row are kept pending and the settings screen is
                    // offered.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                // Set as notification sound
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                // Share item
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // getNowPlayingText always wraps its result in the listening_to
                            // string; the app-name fallback is used only if that result is still
                            // empty.
                            String textToShare = getNowPlayingText(audioItem);

                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                    }

                    if (errorMessage != null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case 11:
                // Download and play the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only remote items that are not live streams can be downloaded. The play
                    // intent is wrapped in a PendingIntent that the cache fires when the download
                    // ends. It names this playlist and manager, and it carries a second
                    // PendingIntent that reloads the stored playlist file first.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int actionId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String managerPrefix = Radio205705_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio205705_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadActionId = IdGenerator.next();
                        // Each PendingIntent gets its own request code from IdGenerator, so it is
                        // not matched with an earlier one that used the same code.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadActionId, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, actionId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service takes the download directly; otherwise the
                            // request is sent as a DOWNLOAD intent with autoplay on and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(cacheIntent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Add the track to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Group 12 queues a plain download with autoplay off: by intent when no
                        // cache service is connected, by direct call when one is.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Remove the track
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the selected row through playTrack.
            case 14:
            case 15:
                playTrack(id);
                logPlayEvent = true;
                break;

            case 16:
                // Pause the track if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop the track if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // Cancel the track's download
                if (audioService != null && playlist != null) {
                    // Playback is stopped directly only when the row is the service's current
                    // track. In either branch a connected cache service has the row's status code
                    // reset to 0, and the rows are redrawn only when something was done.
                    boolean cancelled = false;
                    // If this item is in the current playlist AND we're playing it,
                    // tell the audio service to stop playing it.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setStatusCode(playlist.getUri(id), 0);
                        }
                        cancelled = true;
                    } else if (cacheService != null) {
                        cacheService.setStatusCode(playlist.getUri(id), 0);
                        cancelled = true;
                    }
                    if (cancelled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes by intent when no cache service is connected and by direct
                        // call otherwise.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logPlayEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio205705");
        }
        return true;
    }

    /**
     * Sets up the control bar and list, restores dialog and status state, and then gets a
     * playlist. When the resource arrays must be expanded, the playlist manager is asked to load
     * the stored file; otherwise the playlist is built from the arrays at once. The adapter is
     * created only once a playlist has been built here or has arrived by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio205705_activity_title);

        // Make sure the control stub is inflated before we try to access it.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            // Clearing the inflated id lets the inflated root keep the id from its own layout,
            // which later findViewById calls rely on; a failed inflate hides the stub.
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // All three control buttons route their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Track whether we need to display the track information dialog
        // across orientation changes (i.e. config changes)
        boolean needTrackInfoDialog = false;

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        // Restores what onSaveInstanceState wrote. A saved pendingItem means an info fetch was
        // running and the progress dialog will start it again.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO);
            if (pendingItem != null) {
                needTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(STATE_PROGRESS_RUNNING);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index, so a rotation does not start the track a
        // second time.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // We've only allowed autoplay the first time we came here.
        autoPlayFirst = false;

        // If the manager is already loading, its broadcast will deliver the playlist. Here only
        // the refresh flags are set, and the spinner resumes while an expansion is running.
        if (!Radio205705_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio205705_track_types, R.array.Radio205705_track_files);

            if (playlistExpandable) {
                needRefresh = true; // Make sure to force a refresh at the end of this method.

                // Only accept a cached playlist of any age when a track info dialog
                // is being shown or restored.
                boolean ageMustBeZero = (showTrackInfo || needTrackInfoDialog);
                // 86,400,000 ms is one day. While the info dialog is showing or being restored,
                // the max age passed is 0 instead.
                long maxAge = ageMustBeZero ? 0L : 86400000L;
                loadPlaylist(maxAge); // will trigger a refresh afterwards
            } else {
                // Non-expandable arrays are built into a playlist right here and shown at once,
                // with no round trip through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio205705/radio_playlist_32";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio205705_track_files, R.array.Radio205705_track_titles, R.array.Radio205705_track_descriptions, R.array.Radio205705_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlayMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName(); // We can check this when loading a playlist and make sure that it's the right one.

                this.playlist = playlistExpander.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio205705_track_types, R.array.Radio205705_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio205705_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allows the volume keys to work when audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * Moves the list's current index to the row first. If the adapter has that row and a service
     * is present, the service gets this playlist with autoplay off and a play intent for that
     * index. A lost connection is bound again with the same intent; otherwise the controls are
     * refreshed. Without a service nothing plays, though the index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        Object adapterItem = null;
        if (adapter != null) {
            adapterItem = ((PlaylistAdapter)adapter).getItem(index);
        }
        AudioItem item = null;
        if (adapterItem != null) {
            item = (AudioItem)adapterItem;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached view makes updatePlaybackUi copy the service's now-playing
                // text into the title.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
     * saved row. With a service present it may start the requested track, but only if the service
     * is stopped or is paused on a different playlist, so a track paused on this playlist is not
     * restarted. The pending index is cleared either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio205705);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else if (autoPlayFirst) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio205705");
    }

    /**
     * Adds one entry per enabled action for a valid row. Each item id is the row position and each
     * group id names the action for onContextItemSelected: FIRST+5 is group 6 (track info), and
     * FIRST to FIRST+3 are groups 1 to 4. The ringtone entry also needs a device with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem playlistItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && isVoiceCapable()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The refresh item is kept only while a refresh is possible. Its reference is stored so the
     * spinner can be started or stopped later, and a spin requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio205705_activity_title);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running info fetch so its result is not delivered to a finished screen, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The two shuffle cases leave handled false, so those items are also passed on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before the refresh so the rebuilt list returns to the
                // same place.
                saveScrollPosition();

                refreshPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio205705");
                handled = true;
                break;

            case R.id.share:
                String textToShare = "";

                // Share text prefers what the service is playing. That is its now-playing text,
                // unless it equals the no-track string, followed by a space and the uri for remote
                // items. Without a service track the list's current item is used, and with nothing
                // at all the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        textToShare = getNowPlayingText(selectedItem);
                    }
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers every way of leaving the screen, including rotation.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Builds the two managed dialogs. Their contents are filled each time they are shown, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;

        switch(which) {
            case DIALOG_SHOW_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the flag stops a later rotation from restoring the dialog.
                        showTrackInfo = false;
                    }
                }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showTrackInfo = false;
                    }
                }
                )
                .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, so
                        // nothing opens the info dialog afterwards.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                }
                );
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section is filled from the trackInfo fields, and the heading,
     * divider and text of any empty section are hidden. For the progress dialog, the fetch for
     * pendingItem starts here: stream metadata for live streams, tag reading for assets and for
     * other items. Each listener ends in showTrackInfo, which swaps the progress dialog for the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View dialogView = null;
        TextView labelTextView = null;

        switch(id) {
            case DIALOG_SHOW_INFO:

                if (showTrackInfo && trackInfoView != null) {
                    labelTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (labelTextView != null) {
                        // A missing or empty title shows a placeholder string instead of a blank
                        // line.
                        labelTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    dialogView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    labelTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (labelTextView != null) {
                            labelTextView.setText(trackInfoArtist);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }

                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    dialogView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    labelTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }

                        if (labelTextView != null) {
                            labelTextView.setText(trackInfoAlbum);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    dialogView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    labelTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(trackInfoYear);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    dialogView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    labelTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(trackInfoShoutcast);
                            labelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                    dialogView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    labelTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setText(trackInfoDescription);
                            labelTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // range of the restored text is known.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                    );
                            }
                        }
                    } else {
                        if (dialogView != null) {
                            dialogView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (labelTextView != null) {
                            labelTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case DIALOG_GETTING_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream that already returned empty metadata is shown at once with
                        // empty metadata instead of being fetched again.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(final StreamMetadata result) {
                                    // An empty result marks this uri so the next request for it
                                    // skips the fetch; any real result clears the mark.
                                    if (result == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                String assetFn = item.uri;
                                // Assets sit under the playlist's folder when one is set. For
                                // example, folder radio and file a.mp3 open radio/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFn = folder + "/" + assetFn;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetFn);

                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Radio205705.this, getString(R.string.error_getting_track_info, item.title), Toast.LENGTH_LONG).show();
                                                removeDialog(DIALOG_GETTING_INFO);
                                            }
                                        }
                                        );

                                }
                            }
                        } else {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            loadTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for instance after the request was cleared, the
                    // progress dialog is removed with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radio205705.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    removeDialog(DIALOG_GETTING_INFO);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * The request code is the sound type that setAsSoundWithPermission passed to
     * requestPermissions (1 ringtone, 2 notification, 3 alarm), and the pending index picks the
     * row. The pending pair is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from a stopped state, the manager's stored status is checked again. An expanded
        // playlist is expanded anew, and a saved one is reloaded if it is younger than the given
        // age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Radio205705_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (loadState == PlaylistStatus.SAVED) {
                // Expiry after 1 day
                loadPlaylist(86400000L);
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
        // Marks that the activity is handing over a non-configuration instance; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending info item, the dialog texts and scroll offset,
     * the refresh flags and the status text. The scroll offset is read from the live view and
     * written only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable(STATE_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_INFO, showTrackInfo);
        if (showTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_PROGRESS_RUNNING, progressRunning);
        state.putBoolean(STATE_NEED_REFRESH, needRefresh);
        state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rereads the stored player mode on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds unless already bound or binding. BIND_AUTO_CREATE creates the service if it is not
        // running, and the connection callback does the rest.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The action filters match the broadcasts the three receivers test for in their onReceive
        // methods.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // This has no effect until the service is connected and holds this playlist, because
        // updatePlaybackUi checks both.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running. Then it cancels the cache
        // pass, unbinds, unregisters all three receivers and drops view references, so no
        // broadcast reaches a stopped screen. bindRequested is cleared so the next onStart can
        // bind again.
        super.onStop();

        if (playlistExpandable && Radio205705_PlaylistManager.readStatus(this) != PlaylistStatus.SAVING) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no primary colour, so the control bar keeps its background; the accent is still
     * applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu has not been built
     * yet, the request is kept in progressRunning until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            // Start the animation once the menu item exists.
            progressRunning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any pending request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The primary colour comes from the argument, or from the toolbar theme's text colour when the
     * argument is -1, and accentColor is derived from it. The play, pause and stop icons are
     * tinted with the primary colour, and the title and time text take it as their text colour.
     */
    private void applyToolbarColors(int accent) {
        if (accent == -1) {
            // Default to the toolbar theme's colour.
            int tbThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tbThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbThemeResId));
            }
        } else {
            primaryColor = accent;
        }

        accentColor = primaryColor;
        int tbThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tbThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tbThemeResId), primaryColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences file shared under the audio activity name; it holds REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which must be set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.SAVE", null, this, Radio205705_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio205705_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reads the row stored by saveScrollPosition from this activity's own preferences; the first
     * visit scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index. commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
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
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with the device and
     * the player. Cached entries whose file is gone are marked off the device, and downloaded
     * entries are marked on the device or reset to NONE. Queued downloads start when the network
     * is up, and stale playing states become STOPPED. The service's current track gets PLAYING,
     * STREAMING or PAUSED. The result says whether anything changed, and activity must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio205705 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageMounted = isStorageMounted();
                boolean networkConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Rows of another playlist are compared with an empty item, so none of them
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry stays on the device only if storage is
                                    // mounted and its file exists.
                                    if (!(storageMounted && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setOnDevice(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setOnDevice(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the on-device flags are corrected; no download is
                    // started and no play state is touched.
                    int playlistLength = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageMounted && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setOnDevice(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setOnDevice(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Boolean changed) {
            // A cancelled pass or an unchanged cache leaves the list as it is.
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
            if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded playlist takes the stored
     * repeat and shuffle modes, is reconciled with the service and is shown, and a loaded one is
     * also saved back. A failed load falls back to a full expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean startPlaying = true;

                // startPlaying is judged against the old playlist, before it is replaced: the
                // service gets the new list only if it had none or was on the same playlist.
                if (audioService == null) {
                    startPlaying = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    startPlaying = true;
                } else {
                    startPlaying = false;
                }

                // Repeat and shuffle come from the stored modes, whatever the loaded file held.
                Playlist.RepeatMode playlistRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlayMode();

                Playlist newList = Radio205705_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = playlistRepeat;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylistWithService(playlist);

                    updatePlaylistView();

                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if (audioService != null) {
                        // A paused service on this playlist resumes the time blink.
                        if (isCurrentPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                    isCacheSyncEnabled();
                }

            } else if ("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the arrays are expanded again.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = true;

                if (audioService == null) {
                    startPlaying = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    startPlaying = true;
                } else {
                    startPlaying = false;
                }

                Playlist.RepeatMode playlistRepeat = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlayMode();

                Playlist newList = Radio205705_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = playlistRepeat;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylistWithService(playlist);

                    updatePlaylistView();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only a
                    // failed expansion needs action here: the spinner stops.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(statusName);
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

    /**
     * Drops every broadcast unless the service holds this screen's playlist. State changes update
     * the buttons, blink and time text and redraw the rows. Position changes update the time,
     * now-playing text becomes the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Preparing already shows the pause button, the new title and a 0:00 time
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Stopped blanks the title unless it is the no-track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    hasTimeDisplay();

                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. While the service is
                // stopped and the title holds anything other than the no-track string, the title
                // is set to empty instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, keep an error or status text that is already shown.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Stored shuffle mode first; without one, the current playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Below API level M, writing system settings needs no runtime grant, so the answer there is
     * always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service counts as capable; only a phone type of NONE counts as not
     * capable.
     */
    private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Most playback UI updates depend on this check: the service must exist and must hold the same
     * playlist as the screen.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Brings the control bar in line with the service when it holds this playlist: the title if
     * the view has not been found yet, the time as formatted text or 0:00, a one-second tick while
     * playing, and the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            boolean hasTrack = audioService.hasTrack();

            int pos = 0;
            if (hasTrack) {
                if (trackTitleView == null) {
                    // Update track title
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the repeating tick; progressUpdater keeps reposting itself while
                        // playing.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;

        if (playing && isCurrentPlaylistActive()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Builds a base playlist with the same path, source, modes and owner as onCreate, without
     * adding the array tracks, and parks it in the manager's static slot. The manager is then
     * asked to expand the resource arrays and save the result under the playlist file name. The
     * spinner runs until the EXPANDED or ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent updateIntent = new Intent("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio205705_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio205705/radio_playlist_32";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistExpander.shuffleMode = getPlayMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName(); // We can check this when loading a playlist and make sure that it's the right one.
        Playlist staticPlaylist = playlistExpander.build();

        Radio205705_PlaylistManager.setCurrentPlaylist(staticPlaylist);

        updateIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio205705_track_files);
        updateIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio205705_track_titles);
        updateIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205705_track_descriptions);
        updateIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio205705_track_types);
        updateIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        updateIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(updateIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the stored file if it is no older than the given age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryInMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.LOAD", null, this, Radio205705_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInMillisecs);
        startService(loadIntent);
    }

    /**
     * Ids of the two managed dialogs, used by showDialog, removeDialog and the create and prepare
     * callbacks.
     */
    final static int DIALOG_SHOW_INFO = 2;
    final static int DIALOG_GETTING_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value across
     * a rotation.
     */
    final static String STATE_SHOWING_INFO = "ShowingTrackInfo";
    final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    final static String STATE_TRACK_INFO = "GettingTrackInfo";

    final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";

    final static String STATE_NEED_REFRESH = "NeedRefreshAction";
    final static String STATE_PROGRESS_RUNNING = "StartProgressWhenActionReady";
    final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    final static int REQ_CODE_WRITE_SETTINGS_AS_SOUND = 50;

    /**
     * Records the pending type and row, then explains the request. OK opens the system
     * write-settings screen for this package, while Cancel or dismissing drops the pending
     * request.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                            startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS_AS_SOUND);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }
            , new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step once settings can be written: storage write permission is also needed. Without
     * it, a rationale is shown or the permission is asked for directly, using the type as the
     * request code so onRequestPermissionsResult knows which sound to set. With it, the sound is
     * set at once and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int ringtoneType = -1;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio205705.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }
                    , new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                    );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, ringtoneType);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands the row's item, the playlist folder and the type to the ringtone service. A toast
     * refuses instead when storage is not mounted, when there is no playlist or valid row, when
     * the item is a live stream, or when a ringtone is asked for on a device without a phone.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        if (isStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text from the title, then artist, album and year in parentheses, comma
     * separated and skipping empty ones, then the uri for remote items; an untitled item gives
     * just its uri. For example, title Song, artist A, year 1999 and remote uri u give Song (A,
     * 1999) u. The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = item.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setMessage(message);

        builder = builder.setPositiveButton(android.R.string.ok, listener);
        builder = builder.setNegativeButton(android.R.string.cancel, listener);

        // Create the AlertDialog
        builder = builder.setOnCancelListener(cancelListener);
        Dialog dlg = builder.create();
        dlg.show();
    }

    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio205705.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the list, then stores its name so getDefaultRepeatMode
     * gives it to later loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list, which may be the same
     * instance, and stores it under PLAYLIST_MODE for getPlayMode.
     */
    private void setPlayMode(Playlist.ShuffleMode playMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
}
