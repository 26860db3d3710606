/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a separate Radio55964_PlaylistManager service loads, expands and saves that playlist and reports
 * back through local broadcasts. onStart binds the audio service and registers three receivers.
 * onStop saves the playlist, cancels the cache task, unbinds and unregisters them, so UI updates
 * from broadcasts only arrive between those two calls. The currentPlaylist field is the shared
 * state: it is built in onCreate or delivered by the manager's broadcasts, pushed into the service
 * with setPlaylist, and compared with the service's playlist through isSamePlaylist before most
 * controls act on it. Long-press menus offer a track info dialog, ringtone, notification or alarm
 * assignment behind a settings-then-storage permission flow, sharing, and cache download actions.
 */
package com.mivorio.dev288282.app335976;

import android.Manifest;
import android.app.AlarmManager;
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

public class Radio55964 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it the
     * current activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate; every receiver below is registered and unregistered through this
     * in-process manager, so they only see broadcasts sent through LocalBroadcastManager, not
     * system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart, which creates and registers it, and
     * onStop, which unregisters it and sets it back to null; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in onServiceConnected through ServiceBinder.serviceRef; it is null
     * until then and again after onDestroy, so each use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects; several context-menu actions fall back to sending
     * intents to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds on
     * demand while it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Marks a bindService call already issued, so onStart does not bind again while the connection
     * is still in flight; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;

    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on. With the values here, of the set-as entries none is offered,
     * leaving track info and share; the ringtone entry would also need a phone radio per
     * hasCellular.
     */
    private boolean showRingtone = false;
    private boolean showNotification = false;
    private boolean showAlarm = false;
    private boolean showShare = true;
    /**
     * Controls the toolbar share item in onCreateOptionsMenu, separate from the share entry of the
     * long-press menu.
     */
    private boolean showShareMenu = true;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog path: GET_INFO shows a
     * progress dialog and starts a fetch in onPrepareDialog, TRACK_INFO shows the gathered fields.
     */
    private static final int GET_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Background fetch for trackInfoItem; cancelled from the progress dialog's cancel listener and
     * from onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as a parcelable under GettingTrackInfo, so onCreate
     * can tell that a fetch was under way and load the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * Source uri that isNewSource compares against; saved and restored under LastBad7Html. Being
     * volatile, a write to it is seen by other threads without extra locking.
     */
    volatile String lastBadHtml;
    /**
     * The dialog text fields are filled by updateTrackInfoText, read in onPrepareDialog and saved
     * across recreation; a null or empty field hides its heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each
     * new dialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; then the
     * playlist arrives through loadPlaylist or expandPlaylist broadcasts and is saved in onStop,
     * otherwise onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list; replaced wholesale by onCreate, the manager broadcasts, or
     * by the service's own copy when onServiceConnected finds the same playlist there.
     */
    private Playlist currentPlaylist;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * and reset to -1 the first time both service and playlist are present, in onServiceConnected
     * or setupAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 start once playlist and service are both ready; the code that honours
     * it clears it afterwards so it fires at most once.
     */
    private boolean needsAutoPlay;

    /**
     * Created in onCreate; saveScroll reads the first fully visible row from layoutManager and
     * restoreScroll scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * -1 until onCreate fills it from AppTheme.getThemeId; the share actions use it to look up the
     * app name for a fallback message.
     */
    int themeIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Remember which set-as action (1 ringtone, 2 notification, 3 alarm) and which track were
     * asked for while a settings screen or permission prompt is showing; -1 in both means nothing
     * is pending, and each flow resets them when it ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * The toolbar refresh item, kept only while needRefreshAction is true; its action view is
     * expanded and collapsed to act as a progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh item; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Looked up lazily by setTimeText; the blink timer toggles its visibility.
     */
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setTrackTitle and reset to null by playTrack and onStop;
     * updateNowPlaying sets the title only while this is null, so the first update after a new
     * track refreshes the text.
     */
    private TextView trackTitleView;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop so the background sync does not outlive the visible
     * activity.
     */
    private Radio55964.CacheSyncTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Starting colours, replaced by applyTheme from the toolbar theme or a palette swatch.
     */
    private int accentColor = 0xDfffffff;
    private int tintColor = 0xDfffffff;

    /**
     * Runs when the bound audio service connects: it reconciles the service's playlist with this
     * activity's and then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef; if get() yields null,
            // audioService stays null and the null checks below skip all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons now that the service is known.
            updateNowPlaying();

            // A service paused on this playlist stops the blink timer, matching what the Paused
            // state broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.stop();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service adopts this activity's playlist without starting playback. A
                // service already holding the same playlist becomes the source of truth instead:
                // currentPlaylist is replaced by the service's object so the list shows its cursor
                // and state. A different, non-empty service playlist is left alone.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A pending AutoPlayTrack index wins over needsAutoPlay; each is consumed here so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else {
                    if (needsAutoPlay) {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so later code still
            // sees it as non-null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service arrives through the same ServiceBinder wrapper as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared audio cache file first and then merges this activity's own cache
            // file into the service.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55964_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The track info cache is dropped together with the connection.
            trackInfoCache = null;
        }
    };

    /**
     * Each BlinkTimer tick applies blinkVisible and then flips it. Starting from false, tick 1
     * hides the time text, tick 2 shows it, tick 3 hides it again, so the time flashes while the
     * timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Looked up only in the Stopped branch of the audio receiver and reset to null in onStop;
     * while it is null the position code updates just the time text.
     */
    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, saved under StatusText; the receiver compares it with the
     * no_track string to decide whether to blank the title on stop.
     */
    private String statusText;

    /**
     * Milliseconds between progress updates, so the displayed time advances once per second.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once per interval while it plays. A position of -1 means none is
     * known and shows as 0:00. The runnable reposts itself only while isPlaying() is true, so a
     * pause or stop ends the loop at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists, seek bar first, so it
                        // rides that view's message queue.
                        seekBar.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Builds the lower-case event name, which comes out as "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null source that differs from lastBadHtml. For example, with lastBadHtml null
     * any non-null uri counts as new. The GET_INFO path fetches stream metadata only for such
     * sources and otherwise shows the dialog with empty metadata.
     */
    private boolean isNewSource(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes one day normally and 0 while track info is
     * shown or being fetched. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.action.LOAD", null, this,
                Radio55964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55964_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes from the adapter are ignored, so no play or analytics event happens for
        // them.
        if (trackIndex < 0) return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55964");
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id carries the list position, so the selection
     * handler needs no extra state. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the playlist returns an item for the
                // position; otherwise the header falls back to a generic title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only on devices with a phone radio, matching the check
            // setTrackAs makes again later.
            if (showRingtone && hasCellular()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Loads the banner into the content ad layout after the base class has handled the delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Static, so the static nested CacheSyncTask can call it from its background thread.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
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
     * Checks run from broadest to narrowest: storage mounted, a playlist exists, the index holds
     * an item, the item is not a live stream, and a ringtone is not requested on a device without
     * a phone radio. Only then does SetRingtoneService receive the item, the playlist folder and
     * the type. Each failed check shows a long toast instead.
     */
    private void setTrackAs(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                // An invalid index is treated the same as a missing item and produces the
                // could-not-get-item toast.
                AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so reloads
     * keep the existing adapter. It then restores the saved scroll position and handles at most
     * one pending auto-play request.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio55964));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScroll();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; running playback is never interrupted and a pause on this same
                // playlist is kept. autoPlayTrack is cleared whether or not playback started.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request there is nothing left to do once the adapter and
                // scroll are set.
                if (!needsAutoPlay) {
                    return;
                }
                boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Named preference file holding the PLAYLIST_MODE and REPEAT_MODE keys; any code that opens
     * the same name reads and writes the same modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, together with the playlist's playback state and current index, in this
     * activity's own getPreferences file. Called from onPause and before a refresh.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", pos);

                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before onPause or the
                // refresh continues.
                editor.commit();
            }
        }
    }

    /**
     * Reads back the row saved by saveScroll, defaulting to the top; setupAdapter calls it after
     * every adapter change.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache trackInfoCache;

    /**
     * True only while the cache service is connected and a non-empty relative name exists as a
     * file under its cache directory; a null or empty name counts as not cached.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Reconciles the cache service's per-uri records with the file system and with what the audio
     * service is playing, off the UI thread. It returns whether any record changed so
     * onPostExecute redraws the list only then. The radio field must be set before execute, as
     * doInBackground reads the activity through it.
     */
    static final class CacheSyncTask extends AsyncTask {
        Radio55964 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done without both a playlist and a connected cache service, and the task
            // then reports no change.
            if (radio.currentPlaylist != null && radio.audioCacheService != null) {
                // Storage and network state are sampled once for the whole pass rather than per
                // item.
                boolean storageMounted = isExternalStorageMounted();
                boolean access = NetworkState.isConnected();
                if (radio.audioService != null) {
                    // When the service plays a different playlist, each item is compared with
                    // AudioItem.empty(), so no list item counts as the one playing.
                    boolean sameAsAudio = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem audioItem = sameAsAudio ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.currentPlaylist.size();
                    // The loop also checks isCancelled() so onStop's cancel ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(audioItem);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A cached item stays marked on device only on mounted storage and only while its
                                // local file still exists.
                                if (cacheItem.cached) {
                                    if (!storageMounted || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a network connection,
                                // and only if they are downloadable and not live streams.
                                if (access && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.audioCacheService.startDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsAudio || !same) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record then mirrors the live service state:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // state skips the write through continue.
                            if (sameAsAudio && same) {
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying()) {
                                    playState = radio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (radio.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the on-device reconciliation runs; play states
                    // are left untouched.
                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!storageMounted || !radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the adapter
            // alone.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only when service and playlist both exist and the service holds the same playlist by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so it reports true; from that
     * level on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending action before showing the dialog, so onActivityResult can resume it when
     * the system settings screen returns with request code 50. Declining or cancelling clears both
     * pending values.
     */
    private void requestWriteSettings(final int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
     * Stores the pending action, then either asks for WRITE_EXTERNAL_STORAGE, first through a
     * rationale dialog when the platform says one should be shown, or, if already granted,
     * performs the action at once. The runtime request reuses the request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestWritePermission(final int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses pendingRequestCode, which still holds
                                        // requestCode unless another flow replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio55964.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the action runs directly and the pending values are cleared here,
            // since no permission callback will follow.
            switch (requestCode) {
                case 1:
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; a back press or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is treated as without one.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Fills the dialog fields from the item and, when stream metadata is present, from it as well:
     * the current song follows the station title after a blank line, and the Shoutcast block lists
     * online status, current and unique listeners, peak, maximum and bitrate on separate lines.
     * Album, artist and year are blank in both branches, so those sections stay hidden.
     */
    void updateTrackInfoText(AudioItem item, StreamMetadata streamMetadata) {
        // Null metadata and the object returned by StreamMetadata.empty(), compared by identity,
        // both take the plain branch with no Shoutcast block.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + nl + nl + streamMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoAlbum = "";
            this.trackInfoArtist = "";
            this.trackInfoYear = "";
            this.trackInfoShoutcast = "";
            // A non-zero status reads as online, zero as offline.
            this.trackInfoShoutcast = this.trackInfoShoutcast + getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            this.trackInfoShoutcast = this.trackInfoShoutcast + nl + getString(R.string.metadata_current_listeners,
                    streamMetadata.currentListeners, streamMetadata.uniqueListeners);
            this.trackInfoShoutcast = this.trackInfoShoutcast + nl + getString(R.string.metadata_peak_listeners,
                    streamMetadata.peakListeners);
            this.trackInfoShoutcast = this.trackInfoShoutcast + nl + getString(R.string.metadata_max_listeners,
                    streamMetadata.maxListeners);
            this.trackInfoShoutcast = this.trackInfoShoutcast + nl + getString(R.string.metadata_bitrate,
                    streamMetadata.bitrate);
            this.trackInfoDescription = item.description;
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoAlbum = "";
            this.trackInfoArtist = "";
            this.trackInfoYear = "";
            this.trackInfoShoutcast = "";
            this.trackInfoDescription = item.description;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main-thread handler, so
     * this may be called from a background callback. On the UI thread the progress dialog is
     * removed, the fields filled, the scroll reset to the top and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        Handler handler = Radio55964.this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_INFO_DIALOG_ID);
                    updateTrackInfoText(item, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewSource(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55964_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Acts only while the service plays this playlist. It sets the title once per track, while
     * trackTitleView is null, shows the position or 0:00, starts the one-second progress loop if
     * playing, and shows either the play or the pause button.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String text;
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                } else {
                    text = "0:00";
                }
                setTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    int delay = 1000;
                    timeCurrentView.postDelayed(progressRunnable, delay);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Ignores null or empty text; the single reused Toast makes a new message replace the previous
     * one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Precedence runs saved preference, then the current playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only the saved preference counts here; with none saved the mode is OFF, and an unknown saved
     * name throws from valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode into both the activity's playlist and the service's, which can be the same
     * object after onServiceConnected adopted it, persists it so getShuffleMode prefers it from
     * now on, and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service is updated through setRepeatMode rather than by setting a playlist field; the
     * local playlist field and the preference follow, so later reloads re-apply the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * If the refresh item exists its action view expands now; otherwise the request is remembered
     * in startProgressWhenReady for onCreateOptionsMenu to honour.
     */
    private void startRefreshAnimation() {
        boolean wait = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wait = false;
        }
        startProgressWhenReady = wait;
    }

    /**
     * Also drops any remembered request, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the view on first use and does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Moves the playlist cursor, hands the whole playlist to the service and sends it a play
     * intent carrying the index. Nothing is sent when the adapter has no item at that index or the
     * service is not yet known.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate before anything can call this method.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio55964.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updateNowPlaying set the new track's title.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind; the connection callback
            // then updates the UI, otherwise it is refreshed right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist. The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.action.SAVE", null, this,
                Radio55964_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55964_playlist.json");
        Radio55964_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Builds a playlist without adding tracks here, parks it in the manager's static slot and asks
     * the manager to fill it from the four resource arrays and save the result. The
     * PLAYLIST_EXPANDED broadcast then delivers it, and the refresh spinner runs until that
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio55964_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55964/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the EXPANDED receiver overwrites it with the saved repeat mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio55964_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55964_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55964_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55964_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55964_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55964_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // Carries the current track and state of the service's playlist over to a freshly loaded copy of it
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist adapterPlaylist = playlist;

                Playlist.checkState();

                // When the service's playlist equals currentPlaylist no cursor needs copying; only
                // the playback state below is refreshed.
                if (!audioPlaylist.equals(currentPlaylist)) {
                    // A different playlist in the service ends the sync here, which also skips
                    // setPlaylist below, so the service keeps what it is playing.
                    if (!audioPlaylist.isSamePlaylist(adapterPlaylist)) {
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is looked up in the new copy, first with
                    // indexOf and then by uri. For example, a service cursor of -1 while it plays
                    // uri U, with U at position 2 of the reloaded list, gives the new copy a
                    // cursor of 2.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = adapterPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = adapterPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new copy's cursor where
                    // it was.
                    if (adapterPlaylist.isValidIndex(index)) {
                        adapterPlaylist.setCurrentIndex(index);
                    }
                }

                adapterPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or one that matches, so the service
            // switches to the freshly loaded copy.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * A value of -1 derives the accent from the toolbar theme's text colour; if that theme
     * attribute is missing, the previous accentColor stays. Any other value is used as is.
     * tintColor then comes from the theme's secondary colour for that accent. Play, pause and stop
     * icons use SRC_IN, so only their shapes take the accent, and title and time text use it too.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play and pause are shown one at a time. Pause appears only while playing this playlist, so
     * playback of another playlist still shows play here.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged, while the text colour always
     * goes to applyTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three parts are non-empty; for
     * example title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)". Remote
     * items get a space and their uri appended, an item without a title uses its uri alone, and
     * the result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (audioItem.isRemote()) {
                    nowPlaying += (nowPlaying.length() > 0 ? " " : "") + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Set from the palette swatch and used as the controls background.
     */
    private int toolbarColor;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If the grant now holds and an action is pending,
        // the flow continues to the storage permission step; otherwise the pending action is
        // dropped. Every request code still reaches the base class afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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
     * Play starts the playlist's current track, or track 0 without a playlist. Previous and next
     * go through the service only while it plays this playlist; otherwise they move the local
     * cursor and redraw the list, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so the index in the
                // intent refers to it.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55964");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode through getShuffleMode, so a saved preference
            // decides the current state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // playlist's mode, or from OFF when there is no playlist or mode.
            Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ?
                    currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 and unknown groups
        // are handed to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GET_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // The show flag is checked again here; without the write-settings grant the flow
                // goes through the settings screen first, then the storage permission, then
                // setTrackAs.
                if (showRingtone) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShare) {
                    // Sharing sends the item's now-playing text, or an app-name message when that
                    // text comes back empty.
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            nowPlaying = nowPlaying.length() == 0 ?
                                    getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex)) :
                                    nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio55964_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent, with its own request code,
                        // for loading this playlist's JSON file.
                        Intent loadIntent = Radio55964_PlaylistManager.buildLoadIntent(this, "Radio55964_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service is called directly; otherwise an AUTOPLAY
                            // download intent carries the same play PendingIntent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio55964");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only: without a connected cache service the request goes out as
                        // an intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; otherwise the selection is ignored.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the selected track and log the same event.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55964");
                break;
            case 16:
                // Pause applies only when the service holds this playlist and the selected row is
                // its current track.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Removes the item's cached state. For the current track of the service's
                // playlist, playback stops first; either way the cache status goes to NONE and the
                // list is redrawn.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(currentPlaylist.getUri(itemId), CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(currentPlaylist.getUri(itemId), CacheItem.CacheState.NONE);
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
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes to the cache service directly when connected, otherwise as
                        // a DELETE intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the views looked up below must exist once it returns.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio55964_activity_title);

        // The controls stub is inflated before the buttons are looked up, since play, pause and
        // stop live in the radio_controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared inside the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler view, as it is used without a null check from here
        // on.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }

        boolean gettingInfo = false;
        // Restores the dialog, title and refresh state from the saved bundle after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = trackInfoItem != null;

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
        // The auto-play index is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its file, while a fixed
        // playlist is built in place from the resource arrays and shown at once. When the manager
        // is already loading or expanding, this instance only restores its refresh state and waits
        // for the broadcast.
        if (!Radio55964_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55964_track_types,
                    R.array.Radio55964_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // AlarmManager.INTERVAL_DAY is one day in milliseconds; a zero age is used while
                // track info is open or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55964/radio_playlist_17";
                expander = expander.addTracks(this, R.array.Radio55964_track_files, R.array.Radio55964_track_titles,
                        R.array.Radio55964_track_descriptions, R.array.Radio55964_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                currentPlaylist = expander.build();

                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio55964_track_types,
                        R.array.Radio55964_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio55964_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded when the display is available.
        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the initial colours from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed when the share
        // menu is off.
        if (showShareMenu) {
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

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The progress dialog's
     * cancel listener cancels the fetch and removes the dialog, so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GET_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, so the info text and the fetch are redone
     * each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section shows its heading, line and text only when its field is non-empty,
                // and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView has its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch: live streams use StreamInfoTask on the uri when the source is new,
            // and otherwise show the dialog with empty metadata; assets use AssetInfoTask on an
            // opened file descriptor; anything else uses LocalInfoTask on the uri.
            case GET_INFO_DIALOG_ID: {
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewSource(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            Radio55964StreamInfoCallback callback = new Radio55964StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        Radio55964AssetInfoCallback callback = new Radio55964AssetInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Assets are opened relative to the playlist folder; for example
                                // folder "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Handler handler = Radio55964.this.handler;
                                if (handler != null) handler.post(new Radio55964TrackInfoErrorRunnable(this, audioItem));
                            }
                        } else {
                            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                            this.trackInfoTask = localInfoTask;
                            localInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without an item a runnable is posted to report that no info is available.
                    Handler handler = Radio55964.this.handler;
                    if (handler != null) {
                        handler.post(new Radio55964NoTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the running fetch; the service reference is dropped so
        // nothing uses it after destruction.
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
        // Shuffle items never set handled, so after changing the mode they are also passed to the
        // base class.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding, so setupAdapter can restore it
                // when the new playlist arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio55964");
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                handled = true;
                Intent shareIntent = null;
                String nowPlaying = "";
                // Share text comes from the service's now-playing title unless that title is the
                // no_track string, with a remote item's uri appended after a space. Without a
                // track in the service, the playlist's current item is used, and with neither an
                // app-name message is sent.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                nowPlaying = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex)) :
                        nowPlaying;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here stores the scroll position even when the activity stops without a
        // configuration change.
        saveScroll();

        retainedForConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted results for codes 1 to 3 run the stored action on pendingTrackIndex; all
        // outcomes, including denial and other codes, clear the pending values afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED expands again, SAVED reloads the file with a one-day max
        // age.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus state = Radio55964_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a restored dialog reopens at the
        // same place.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is re-read on every start, so changes made elsewhere apply when the
        // activity returns.
        playMode = PodcastPreferences.getPlayMode(this);

        // Binding with the START action and player type 3 creates the service if needed; the
        // connection callback finishes the setup.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the UI from a service that is already bound, in case it changed while the
        // activity was stopped.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio55964_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also clears bindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses any running refresh spinner and drops a pending request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receives updates from the audio service to display the current state/track
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every update is dropped unless the service is playing this activity's playlist, so
            // another playlist's playback never changes this screen.
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped and the
                // title shows something else, the new text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            } else {
                if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant, as valueOf throws on
                    // null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Stopped:
                            // Stopped resets the bar and time to zero, shows play and starts the
                            // blink timer, so the zero time flashes.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            updateNowPlaying();
                            updateControls(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) blinkTimer.stop();
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // before playback actually begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Any state change redraws the list so rows can show the new playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's answers: LOADED and EXPANDED take the playlist from the
     * manager's static slot, re-apply the saved repeat and shuffle modes, sync it with the service
     * and refresh the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the previous one.
                boolean updateAudioService = false;
                if (audioService != null) {
                    updateAudioService =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio55964_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    setupAdapter();

                    // Only a loaded playlist is saved back right away; an expanded one was already
                    // saved by the manager on request.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service paused on this playlist stops the blink timer, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = false;
                if (audioService != null) {
                    updateAudioService =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio55964_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    setupAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name; it holds the manager's
                // status, not the title.
                String statusText = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
                    // effect, which is stopping the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(statusText);

                    switch (state) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
