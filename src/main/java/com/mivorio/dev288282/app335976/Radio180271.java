/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService.
 * Downloads go to AudioCacheService, and playlist loading, expanding and saving go to
 * Radio180271_PlaylistManager, all through intents. onCreate either builds the playlist from
 * resource arrays or asks the manager to load it. onStart binds the player service and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them
 * again. When the service connects, playerConnection matches the activity's playlist against the
 * service's; the receivers then keep buttons, time and title in step and swap in playlists the
 * manager delivers. Track info runs from progress dialog 3, whose onPrepareDialog starts a
 * background task, to info dialog 2. The ringtone flow keeps a pending type and position pair
 * across dialogs, permission results and activity results.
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

public class Radio180271 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
     * the saved state; the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Root view of info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; it is saved across recreation,
     * reapplied by a posted scrollTo in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Title and the other info fields below feed dialog 2; any that is null or empty hides its
     * heading, divider line and text view there.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog, cleared
     * when a result arrives, on cancel or in onDestroy, and parcelled so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task of the running info fetch; it is cancelled by the progress dialog's cancel
     * listener and in onDestroy, and cleared when its result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment a result fills dialog 2 until its OK button or cancel; onCreate loads
     * the playlist with max age 0 when this was true in the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml: a live stream's info is fetched over the network only when its uri
     * differs from this value. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private int toolbarSwatchColor;
    /**
     * -1 marks a theme id not yet resolved; onCreate resolves it through AppTheme, and it is later
     * passed to AppTheme.getAppName for the share fallback text.
     */
    int themeId = -1;

    private Playlist playlist;
    private TrackInfoCache trackInfoCache;

    /**
     * Set and cleared by cacheConnection; audioCacheService is the instance it binds, and null
     * until then, so callers fall back to starting AudioCacheService with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both playlist and service are ready; consumed either in
     * refreshTrackList or on service connection, whichever can act first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static boolean firstLoad = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * sees it and starts the spinner once refreshMenuItem is found. It is saved in the instance
     * state.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager broadcastManager;

    /**
     * Pending ringtone request: type 1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context-menu groups and permission request codes. -1 in either field means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Feature switches for the context and options menus; with these values only the share entries
     * are added, and the ringtone, notification and alarm entries stay hidden.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested stops onStart from issuing a
     * second bind while one is still outstanding. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * One toast reused by showToast, so quick repeated mode changes replace the text of a visible
     * toast instead of queuing new ones.
     */
    private Toast statusToast = null;

    /**
     * Tint for the control buttons and text views, overwritten by applyToolbarColor, which
     * onCreate calls with -1.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Current phase of the blink; each tick of blinkHandler shows or hides the time view and flips
     * this flag.
     */
    private boolean blinkOn = false;
    /**
     * A Handler built with no Looper argument uses the creating thread's Looper, here the
     * activity's UI thread, so runnables posted from task listeners touch dialogs and fields on
     * that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Track index from the AutoPlayTrack intent extra, read on a fresh start only; -1 means none.
     * Whichever of refreshTrackList and onServiceConnected uses it resets it to -1 so it plays at
     * most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Flashes the current-time view while playback is paused; it is started on Paused and stopped
     * on Preparing, Playing and Stopped, which also force the view visible so it never stays
     * hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;


    /**
     * Binding to AudioService; on connect it reconciles playlists and carries out any pending
     * auto-play, and on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference that can return null, so audioService may stay null
            // here; every later step checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings buttons and time up to date at once after binding, because broadcasts sent
            // while unbound were missed.
            updatePlaybackUi();
            if (audioService != null
                    && isPlayingQueue()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Empty service playlist: hand it ours. Same playlist by isSamePlaylist: adopt the
            // service's instance so both share one current index and state, and point the adapter
            // at it. A different playlist is left alone, since the service is then playing another
            // list.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Auto-play is also handled here because refreshTrackList may have run while
            // audioService was still null; clearing both flags keeps a later refreshTrackList from
            // starting playback again.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Cache service reference from the binder, used directly by the context-menu download,
            // cancel and delete actions and by CacheSyncTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;
            // Select the main cache file first, then merge this activity's own cache file into it;
            // the calls run in this order each time the service connects.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio180271_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cached track info is dropped together with the connection.
            trackInfoCache = null;
        }
    };

    /**
     * Updates seek bar and time once, then reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself after a pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when there is one, otherwise on the time view
                        // below.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service is playing this activity's playlist. The title is fetched only
     * while trackTitleView is null, which is after playTrack or onStop cleared it; if the service
     * is playing, the progress loop starts one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingQueue()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view lazily because onStop and onCreate timing can leave the field null;
     * with no such view in the layout the text is dropped.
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
     * statusText is stored before the view lookup so the text is kept for the saved state even
     * when the title view is absent.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Playing counts only when it is this playlist: the service playing another list still shows
     * the play button. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingQueue();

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
     * True only when the bound service holds a playlist that isSamePlaylist matches with ours;
     * this gates the receivers, the prev and next buttons and the refresh of the UI.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available and turns false only for
     * PHONE_TYPE_NONE; it hides the ringtone entry and rejects setting a ringtone.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            isPhoneCapable = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhoneCapable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * is looked up inside the service's cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * The mode is written in three places so they stay equal: our playlist, the service's playlist
     * and the preference that getPlaylistMode reads first. It is stored by enum name so valueOf
     * can read it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Update playlist in service if running
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save value in preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new value is on disk before the toast.
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a direct field; the preference
     * is then read back by getRepeatMode when the manager delivers a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update playlist in service if running
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save value in preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Moves the cursor, then plays only when the adapter has an item at that position and the
     * service is bound. The play command goes through startService with the index extra so the
     * service keeps running apart from the binding.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = null;
        if (adapter != null) {
            playlistItem = adapter.getItem(position);
        }
        if (playlistItem != null && audioService != null) {
            // The service receives our playlist before the play intent, so the TRACK_INDEX extra
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so the next updatePlaybackUi reads the new now-playing text from the
            // service.
            trackTitleView = null;

            // Binding here covers a service that disconnected; the connection callback then
            // reconciles and refreshes, otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Preferences file shared under the AudioActivity name; it holds PLAYLIST_MODE and REPEAT_MODE
     * by enum name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then our playlist, then the service, then SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name the enum lacks.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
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

    /**
     * Saved preference or OFF; unlike getPlaylistMode it does not fall back to the playlist or
     * service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands our playlist to the service and starts at the playlist's current index, or 0
        // without a playlist. PLAYER_TYPE 3 matches the playerType value set everywhere in this
        // class.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Record event
                getEventName();
                // Analytics call with fixed category, action and label.
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio180271");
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
            // While the service plays this list it moves the track itself; otherwise only the
            // playlist cursor moves and the list is redrawn to mark it, with no playback.
            if (isPlayingQueue()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                // Refresh the list to show the new current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: service command when it plays this list, cursor move otherwise.
            if (isPlayingQueue()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh the list to show the new current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so the saved preference decides the current state
            // before the playlist does.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the playlist's own
            // mode; with no playlist it starts at OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Record event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio180271");
    }

    /**
     * Each entry's group id names the action and its item id carries the list position;
     * onContextItemSelected reads both back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item there is no track info entry, only a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, checked again in setRingtoneForItem.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 carries no position and goes to super. Groups 1 to 3 set sounds, 4 shares, 6
     * shows info, 11 downloads then plays, 12 downloads, 13 cancels, 19 deletes, 14 and 15 play,
     * 16 pauses, 17 stops and 18 resets a cache entry.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean consumed = true;
        Intent intent = null;
        Intent controlIntent;

        switch (item.getGroupId()) {
            // Sounds need WRITE_SETTINGS first, granted on a system screen, then the storage
            // permission in checkPermissionThenSetRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // A remote track's uri is appended to the text; share goes out as a
                            // plain-text ACTION_SEND.
                            String body = buildListeningText(selectedItem);

                            if (body.length() == 0) {
                                String appName = AppTheme.getAppName(this, themeId);
                                body = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for pendingTrackInfoItem, which therefore has to be set first.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Remote audio item: download it, then play it
                        int requestCode = IdGenerator.next();
                        // Only remote, non-live tracks reach this point. The play intent is
                        // wrapped in a PendingIntent that runs after the download; a fresh request
                        // code from IdGenerator keeps it from matching an earlier PendingIntent
                        // with the same intent.
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio180271_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
                        }
                        // The load intent is passed along as its own PendingIntent so the playlist
                        // can be reloaded from Radio180271_playlist.json when playback starts
                        // after the download.
                        Intent loadIntent = Radio180271_PlaylistManager.buildLoadIntent(this,
                                "Radio180271_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent performAfter = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent carries the uri, the autoplay flag and the
                        // PendingIntent.
                        if (performAfter != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, performAfter);
                            } else {
                                controlIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        selectedItem.uri);
                                controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                        performAfter);
                                startService(controlIntent);
                            }

                            // Record event
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio180271");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same remote and non-live check; autoplay false in the intent
            // fallback.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Remote audio item
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            controlIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    selectedItem.uri);
                            controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(controlIntent);
                        }
                    }
                }
                break;
            // Cancel works only through a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            controlIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(controlIntent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                // Record event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio180271");
                break;
            // Pause and stop act only when the entry is the current track of this playlist in the
            // service; other entries are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            // For the current track of this list, stop playback and reset the cache status to 0;
            // for other entries, reset only when the cache service is bound. The list is redrawn
            // only after a change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatusCode(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatusCode(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * The pair is stored first because the rationale dialog, the permission callback and
     * onActivityResult read it later. The permission request code equals the type, so
     * onRequestPermissionsResult maps 2 back to TYPE_NOTIFICATION, for example.
     */
    private void checkPermissionThenSetRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingPermissionType) {
                case 1:
                    setRingtoneForItem(pendingPermissionPosition,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(pendingPermissionPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(pendingPermissionPosition,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right away when permission is already held, since no callback follows.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Rationale path: OK asks for the permission, and Cancel or dismissing the dialog
            // clears the pending pair.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener buttonListener
                    = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio180271.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            // Reset in onRequestPermissionsResult.
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener
                    = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                }
            };

            showPermissionDialog(message, buttonListener, cancelListener);
        } else {
            // No rationale needed: request directly with the type as request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // Reset in onRequestPermissionsResult.
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 come from checkPermissionThenSetRingtone. A denial does nothing, and
     * the pending pair is cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside the app process; onStart registers the receivers on this
        // manager and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180271_activity_title);

        // The controls stub is replaced by the radio_controls layout; NO_ID leaves the inflated
        // root with its own id, and the stub is hidden if nothing inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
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

        // The layout must contain the recycler, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean trackInfoPending;
        // Restore from the saved state. trackInfoPending becomes true when the info dialog was
        // open or a fetch was running, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Gather parameters
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track starts off; only autoPlayTrackIndex can request playback
        // from the intent.
        autoPlayPending = false;

        // If the manager is idle: an expandable playlist is loaded from its file, otherwise one is
        // built from the resource arrays and shown at once. A busy manager is left to finish and
        // broadcast.
        if (!Radio180271_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio180271_track_types, R.array.Radio180271_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, normally; 0 while track
                // info is shown or pending.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending
                        ? 1000 * 60 * 60 * 24 : 0);   // 1 day
            } else {
                // Parse configuration data from resources or assets
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static playlist: tracks come from the files, titles, descriptions and types
                // arrays, shuffle from getPlaylistMode, repeat OFF.
                expander.path = "Radio180271/radio_playlist_29";
                expander = expander.addTracks(this, R.array.Radio180271_track_files,
                        R.array.Radio180271_track_titles,
                        R.array.Radio180271_track_descriptions,
                        R.array.Radio180271_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Set adapter and scroll to last known position
                refreshTrackList();
            }
        } else {
            // Playlist is being loaded or expanded, wait for broadcasts from PlaylistManager
            if (savedInstanceState == null) {
                // The expandability check is repeated only on a fresh start; after recreation the
                // saved value stands.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio180271_track_types, R.array.Radio180271_track_files);
            }

            if (Radio180271_PlaylistManager.isExpanding(this)) {
                // The spinner is shown only for an expand; a plain load runs without it.
                showRefreshProgress();
            }
        }

        // Allow media buttons to control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Check for necessary ads update
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display is read once, here.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it
                // every time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both end the shown state, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the pending item; removeDialog makes the
                // next showDialog(3) create the progress dialog anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Sends EXPAND with the resource array ids and file name, with SAVE_AFTER_EXPANDING true. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio180271_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio180271/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // No tracks are added to this base playlist; it only carries path, source, modes and
        // owner.
        Playlist managerPlaylist = expander.build();
        // The base playlist reaches the manager through this static setter and is set before
        // startService.
        Radio180271_PlaylistManager.setCurrentPlaylist(managerPlaylist);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio180271_track_files);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio180271_track_titles);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio180271_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio180271_track_types);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                "Radio180271_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        showRefreshProgress();
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index and item, not a live stream,
     * and a phone radio when the type is TYPE_RINGTONE. Each failure shows its own toast.
     */
    private void setRingtoneForItem(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and RingtoneManager type go to
                        // SetRingtoneService, whose broadcasts SetRingtoneReceiver gets.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * The adapter is created once and after that only handed the new playlist, so list state
     * carries over between playlist swaps.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio180271));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's own preferences, saved by saveListState.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist, so a
            // track paused in this list is not replaced. The flags are cleared either way so the
            // attempt happens once.
            if (autoPlayTrackIndex >= 0) {
                boolean isQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isQueue)) {
                    // Start with track at given index
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isQueue)) {
                    // Start at first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The manager decides whether the file is recent enough for this age; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMilliSeconds) {
        Intent load = new Intent("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.action.LOAD", null,
                this, Radio180271_PlaylistManager.class);

        load.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180271_playlist.json");
        load.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
        startService(load);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is passed through
     * setCurrentPlaylist before the service is started.
     */
    private final void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.action.SAVE", null,
                this, Radio180271_PlaylistManager.class);

        save.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180271_playlist.json");
        Radio180271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Uses getPreferences, a file private to this activity, not the shared audio preferences file.
     */
    private final void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private final void saveListState() {
        if (layoutManager != null) {
            // With no fully visible row, NO_POSITION is stored as 0, the top of the list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Playback state and current index are saved along with the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private final void showRefreshProgress() {
        boolean doWhenActionReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doWhenActionReady = false;
        }
        progressStartPending = doWhenActionReady;
    }

    /**
     * Also clears the pending request, so a menu created later shows no spinner.
     */
    private final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Gives the service the new playlist with the right current track and state. A service
     * playlist that is a different list ends the method without changes; a service with no
     * playlist just receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist is not equal to ours, the current index is worked out
                // again for the new list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Get service current track index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points at the item the service is
                    // actually playing; otherwise the new list is searched by item, then by uri.
                    // For example, a playing item found at index 6 of the new list gives 6.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves its cursor as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // Set current track index in new playlist
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Preserve current player state in new playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // Set new playlist in service
            audioService.setPlaylist(newPlaylist);
            // Same player type 3 as all other calls in this class.
            audioService.playerType = 3;
        }
    }

    /**
     * Receives both ringtone service results and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is not playing this playlist, so another
     * player's state never reaches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingQueue()) {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button and a time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking time display; the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Stopped resets seek bar and time, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // showing, the title is blanked instead.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Defined but reacts to nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's load, not-loaded, expanded, saved and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save current player state
                boolean wasPlayingQueue = false;
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old playlist.
                if (audioService != null) {
                    wasPlayingQueue = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Get new playlist from manager
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager hands over its playlist through a static getter; null leaves the
                // current one in place.
                Playlist managerPlaylist = Radio180271_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // A list from the manager gets the repeat mode from getRepeatMode and the
                    // shuffle mode from getPlaylistMode.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Sync with the service, redraw, then save: the loaded list gets the
                    // preference modes, which may differ from the file.
                    syncServicePlaylist(playlist);

                    // Update the list UI
                    refreshTrackList();

                    // Save playlist if it changed
                    savePlaylist();

                    // Load new track or paused track if there was one running
                    if (wasPlayingQueue) {
                        // Playlist in service will use an index appropriate for it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Only in the loaded case is the UI brought up to date and the blink restarted
                    // for a paused queue.
                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingQueue()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save current player state
                boolean wasPlayingQueue = false;
                // Same steps as a load, without savePlaylist, since the expand request asked the
                // manager to save afterwards.
                if (audioService != null) {
                    wasPlayingQueue = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // Get new playlist from manager
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist managerPlaylist = Radio180271_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Update the list UI
                    refreshTrackList();

                    // Load new track or paused track if there was one running
                    if (wasPlayingQueue) {
                        // Playlist in service will use an index appropriate for it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager had no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status arrives by enum name.
                String sStatus = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws for a status name PlaylistStatus does not define. Only
                    // ERROR_EXPANDING hides the spinner; other errors leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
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

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned as an action with its icon or removed.
        if (shareAsAction) {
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

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call finishes the menu with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle items do not set consumed, so super is called for them too; repeat items count as
     * handled only with a playlist.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Intent intent = null;

        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                // Always only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Save current state
                saveListState();
                expandPlaylist();
                consumed = true;

                // Record event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio180271");

                break;
            case R.id.share:
                String body = "";
                // Prefers the service's now-playing text, plus the uri for a remote item;
                // otherwise it uses the playlist's current item; if both give nothing, it uses the
                // app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = buildListeningText(playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    String appName = AppTheme.getAppName(this, themeId);
                    body = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }

        // Anything not handled goes to super.
        boolean result = consumed;
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Get latest mode
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Binds only once: bindRequested stays true until onStop unbinds. The START intent
            // carries player type 3.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to local broadcast from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and sets it back to null, so registrations stay paired.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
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

        // Subscribe to local broadcast from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Subscribe to local broadcast from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed even before binding completes; with no service yet it does nothing.
        updatePlaybackUi();
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Save current playlist if it changed
        if (playlistExpandable && !Radio180271_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved only when the manager is neither saving nor
            // expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while bound also clears bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed; onRestart decides whether to expand or load again.
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio180271_PlaylistManager.getStatus(this);
            // EXPANDED means a finished expand, so it is run again; SAVED means a file exists, so
            // it is reloaded with a one-day age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);   // 1 day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is written whenever the activity leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The keys here must match those read in onCreate, LastBad7Html included.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while it is shown; otherwise the
        // last stored value is written.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked when the framework asks for a retained instance; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled so its listener does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 from the info fields; each of artist, album, year, stream data
                // and description shows its heading, divider and text only when it is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied through post, after the new text has
                            // been laid out, so the offset is not clamped to an empty view.
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                // Dialog 3 starts the fetch. Live streams use StreamInfoTask unless their uri
                // equals lastBadHtml; other tracks read tags from an asset file descriptor or a
                // local uri.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onStreamInfo(StreamMetadata result) {
                                            // instanceof is false for null, so a null result is
                                            // shown as empty metadata.
                                            showTrackInfo(item, result instanceof StreamMetadata
                                                    ? result : StreamMetadata.empty());
                                        }
                                    });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // Known bad stream address: show the basic info without fetching.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                                        // The task delivers the tags; a missing title keeps the item's
                                        final AudioItem taggedItem = new AudioItem(item.uri, title != null && title.length() > 0
                                                ? title : item.title, item.description, item.type);
                                        // Task and pending item are cleared at once; the dialog
                                        // change itself is posted to uiHandler.
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    // A tag result has no stream data, so that section
                                                    // is blanked and the scroll starts at the top.
                                                    trackInfoTitle = taggedItem.title;
                                                    trackInfoArtist = artist;
                                                    trackInfoAlbum = album;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = taggedItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // radio and uri a.mp3 give radio/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // The asset cannot be opened, so only the item's own title and
                                // description are shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, so the progress dialog is just removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows item and stream data in dialog 2. Task and pending item are cleared before posting;
     * the dialog work runs on uiHandler.
     */
    private void showTrackInfo(final AudioItem currentTrackItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Null metadata, or the instance returned by StreamMetadata.empty(), shows
                    // only the item title.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = currentTrackItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = currentTrackItem.title;
                        // A song title is added after a blank line: item Jazz and song Tune give
                        // Jazz, two line separators, Tune.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + metadata.getSongTitle();
                        }
                        // Five lines: online when status is not 0, offline otherwise, then current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Streams have no tag data, so artist, album and year are blanked.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = currentTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The result of this check is not used.
                    isNewHtml(currentTrackItem.uri);
                }
            });
        }
    }

    /**
     * Always returns text wrapped in the listening_to string, even when the item is null and the
     * text is empty.
     */
    private String buildListeningText(AudioItem currentTrackItem) {
        String text = "";
        if (currentTrackItem != null) {
            String title = currentTrackItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentTrackItem.artist;
                String album = currentTrackItem.album;
                String year = currentTrackItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Details are joined with commas in parentheses: title Song, artist A and year
                // 1999 without an album give Song (A, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A remote item's uri follows the title after one space.
                if (currentTrackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentTrackItem.uri;
                }
                text = title;
            } else {
                // Without a title only the uri is used, or nothing when that is empty too.
                String path = currentTrackItem.uri;
                if (path != null && path.length() > 0) {
                    text = currentTrackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Null is never new; any other address is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    @Override
    protected final void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background as it is; the text color is applied in
        // either case.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // The controls are looked up by the stub's id and must be a LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int color) {
        // -1 means take the text color of the toolbar theme; when that attribute does not resolve,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color starts equal to the primary and is derived from the theme when the
        // attribute resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which replaces icon colors but keeps their
        // alpha; title and time get the same color as text.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the event name radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180271_activity_title);
    }

    @Override
    protected final void setContentView() {
        // Supplies the audio_main layout, whose recycler, stub and control ids onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isParentReachable() {
        // The static checker is shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    @Override
    public final String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not checked; canWriteSettings decides
        // whether the stored pair goes on to the storage check or is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    checkPermissionThenSetRingtone(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Stores the pair first, then explains and opens the system write-settings screen for this
     * package; the flow continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingPosition) {
        pendingPermissionType = pendingType;
        pendingPermissionPosition = pendingPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, 50);
                        // Reset when activity result is returned.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };

        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on storage
     * and with the service's playback, and reports whether anything changed so onPostExecute can
     * redraw. It reads the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180271 activity;

        CacheSyncTask(Radio180271 owner) {
            activity = owner;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per pass.
                boolean storageMounted = isExternalStorageMounted();
                boolean networkConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track; playing also depends on playingQueue below.
                    AudioItem currentTrack = playingQueue
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean playing = item.isSameAs(currentTrack);

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                // A cached entry stays cached only while
                                // storage is mounted and its file exists;
                                // otherwise it is marked uncached.
                                if (!(storageMounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Cached file is no longer available
                                    activity.audioCacheService.setOnDevice(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet marked cached becomes cached if its
                                // file exists, and goes back to NONE otherwise.
                                if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // Download is complete
                                    activity.audioCacheService.setOnDevice(fromUri, true);
                                } else {
                                    // Download is incomplete
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the cacheItem fetched before the calls above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started only when NetworkState.isConnected()
                            // holds, and only for remote, non-live tracks.
                            if (networkConnected && state == CacheItem.CacheState.QUEUED) {
                                // Queued downloads start only when the network is connected and
                                // only for remote, non-live tracks.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingQueue || !playing)) {
                                // PLAYING or STREAMING on an entry that is not the current track
                                // of this playlist becomes STOPPED.
                                activity.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track of this playlist gets STREAMING or PLAYING while
                        // playing and PAUSED while paused; another state leaves it unchanged.
                        if (playingQueue && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no download is started and no
                    // status comes from the player.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (!(storageMounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // Cached file is no longer available
                                    activity.audioCacheService.setOnDevice(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // Download is complete
                                    activity.audioCacheService.setOnDevice(fromUri, true);
                                } else {
                                    // Download is incomplete
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only if something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
