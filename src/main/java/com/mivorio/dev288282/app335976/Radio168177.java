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

public class Radio168177
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted as the
     * background of the music_controls layout.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and replayed in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * and onStop leave it set. Most callers null-check it, and isPlayingPlaylist folds that check
     * in.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download, delete and download-and-play actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog is
     * shown, onCreate restores it, onPrepareDialog applies it with a posted scrollTo, and each
     * freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in dialog 2. They are filled either by
     * applyStreamMetadata or by the TrackInfoTask callback, and all six go into the saved-state
     * bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * GettingTrackInfo, so a recreated activity knows a fetch was running, and it is cleared when
     * the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so a cancel of the progress dialog or onDestroy can stop it
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a live-stream uri equal to this value as not worth querying, and the info
     * dialog is then shown with empty metadata. It survives recreation through the bundle;
     * volatile makes a write from any thread visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager. It picks the manager
     * path in onCreate, enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and a playlist are ready;
     * onServiceConnected and refreshAdapter clear it after one use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the menu has no refresh
     * action. startRefresh falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should start as soon as onCreateOptionsMenu provides
     * refreshItem; also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * listeners clear it, and it is saved so recreation can restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. The audio service may hold the same object, a matching copy,
     * or a different playlist; isPlayingPlaylist tells the cases apart through isSamePlaylist.
     */
    private Playlist currentPlaylist;
    private TrackInfoCache cacheWatcher;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the theme id has not been looked up yet; onCreate resolves it once through
     * AppTheme.
     */
    int appThemeId = -1;
    /**
     * Request code and list position of a ringtone action that waits on a permission or settings
     * round trip; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons, title and time text. applyThemeColors overwrites it when it
     * receives a color or finds a toolbar theme; dimmedColor starts from it and is adjusted there
     * too.
     */
    private int accentColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * audioBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested marks a bindService call already made, so onStart does not bind a second time
     * while the connection is pending.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are offered and whether onContextItemSelected
     * acts on them; with the values here only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar; when false it is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label, flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread; the
     * track info callbacks use it to touch dialogs from background results.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent under AutoPlayTrack, -1 when absent. It is played
     * once the service and playlist are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null, so audioService can stay null here; the checks below
            // and in refreshPlaybackUi allow for that.
            Radio168177.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio168177.this.audioBound = true;
            Radio168177.isLiveRadio();
            Radio168177.this.refreshPlaybackUi();
            // If the service has this playlist paused, the time label starts blinking right away
            // instead of waiting for a Paused broadcast.
            if (Radio168177.this.audioService != null && Radio168177.this.isPlayingPlaylist()
                    && Radio168177.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio168177.this.startBlinking();
            }
            // When the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance, so both sides share one Playlist object with
            // its current index, and the adapter is repointed to it. A service with no playlist or
            // an empty one gets this activity's playlist instead.
            if (Radio168177.this.currentPlaylist != null && Radio168177.this.audioService != null) {
                Playlist playlist = Radio168177.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio168177.this.currentPlaylist.isSamePlaylist(playlist)) {
                        Radio168177.this.currentPlaylist = playlist;
                        Radio168177.this.audioService.playerType = 3;
                        Radio168177.this.audioService.setAutoPlay(Radio168177.isCacheSupported());
                        Radio168177.isCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio168177.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio168177.this.audioService.setPlaylist(Radio168177.this.currentPlaylist);
                    Radio168177.this.audioService.playerType = 3;
                    Radio168177.this.audioService.setAutoPlay(Radio168177.isCacheSupported());
                }
                Radio168177.isCacheSupported();
                // A requested track wins over autoPlayFirst. Both are cleared after one use, so a
                // later reconnect does not start playback again.
                if (Radio168177.this.autoPlayTrack >= 0) {
                    Radio168177.this.playTrack(Radio168177.this.autoPlayTrack);
                    Radio168177.this.autoPlayTrack = -1;
                    Radio168177.this.autoPlayFirst = false;
                    return;
                }
                if (Radio168177.this.autoPlayFirst) {
                    Radio168177.this.playTrack(0);
                    Radio168177.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            Radio168177.this.audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On binding to AudioCacheService the service reference is kept, then selectCache is
            // called with audio_cache.dat before mergeCache with Radio168177_cache.dat.
            Radio168177.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio168177.this.cacheBound = true;
            Radio168177.this.cacheService.selectCache("audio_cache.dat");
            Radio168177.this.cacheService.mergeCache("Radio168177_cache.dat");
            Radio168177.isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is kept; only the bound flag and cacheWatcher are reset.
            Radio168177.this.cacheBound = false;
            Radio168177.this.cacheWatcher = null;
            Radio168177.isCacheSupported();
        }
    };

    // Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio168177.this.timeView != null) {
                // INVISIBLE hides the time text without the controls row reflowing. Each tick
                // flips the phase.
                Radio168177.this.timeView.setVisibility(Radio168177.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio168177.this.blinkVisible = !Radio168177.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while isPlaying() is true,
     * so the loop ends by itself after a pause or stop and needs no explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio168177.this.audioService != null) {
                if (Radio168177.this.seekBar != null) {
                    int position = Radio168177.this.audioService.getPosition();
                    // -1 means the service has no position yet: the seek bar receives -1, which
                    // ProgressBar clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        Radio168177.this.seekBar.setProgress(position);
                        Radio168177.this.setCurrentTime(Radio168177.formatTime(position));
                    } else {
                        Radio168177.this.seekBar.setProgress(position);
                        Radio168177.this.setCurrentTime("0:00");
                    }
                    if (Radio168177.this.audioService.isPlaying()) {
                        Radio168177.this.seekBar.postDelayed(Radio168177.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the repost goes through
                // timeView instead.
                Radio168177.isLiveRadio();
                int position = Radio168177.this.audioService.getPosition();
                if (position != -1) {
                    Radio168177.this.setCurrentTime(Radio168177.formatTime(position));
                } else {
                    Radio168177.this.setCurrentTime("0:00");
                }
                if (Radio168177.this.audioService.isPlaying()) {
                    Radio168177.this.timeView.postDelayed(Radio168177.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text for an item. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". A titled
     * remote item also gets a space and its uri appended. An untitled item uses its uri alone, and
     * a null item yields an empty text. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        boolean appendUri;
        String text = "";
        // The assignment inside the condition puts the title into text; an empty or missing title
        // falls to the else branch.
        if (audioItem != null && (text = audioItem.title) != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details are joined with ", " in the fixed order artist, album, year, and the
            // parentheses are added only when at least one is non-empty.
            if (hasArtist || hasAlbum || hasYear) {
                String withDetails = text + " (";
                if (hasArtist) {
                    withDetails = withDetails + artist;
                    if (hasAlbum) {
                        withDetails = withDetails + ", " + album;
                    }
                    if (hasYear) {
                        withDetails = withDetails + ", " + year;
                    }
                } else if (hasAlbum) {
                    withDetails = withDetails + album;
                    if (hasYear) {
                        withDetails = withDetails + ", " + year;
                    }
                } else if (hasYear) {
                    withDetails = withDetails + year;
                }
                text = withDetails + ")";
            }
            // Only titled items can append the uri; for untitled items the uri already is the
            // whole text, so appendUri stays false there.
            appendUri = audioItem.isRemote();
        } else {
            appendUri = false;
            if (audioItem != null) {
                // An untitled item with an empty or null uri leaves text as "".
                text = (text = audioItem.uri) != null && text.length() > 0 ? audioItem.uri : "";
            }
        }
        if (appendUri) {
            if (text.length() > 0) {
                text = text + " ";
            }
            // audioItem is non-null here, because appendUri is set true only in the branch that
            // checked it.
            text = text + audioItem.uri;
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Starts a ringtone, notification or alarm assignment once write-storage permission is in
     * place. The request code and position are stored first so a rationale dialog or the system
     * prompt can resume the action; onRequestPermissionsResult receives the request code and maps
     * it the same way as the switch below. With permission already granted the action runs at once
     * and the pending values are cleared.
     */
    private void requestRingtone(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Any result other than PERMISSION_GRANTED means write access to storage still has to
        // be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button sends the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button asks the system, carrying the remembered
                        // request code so onRequestPermissionsResult can route the answer. Every
                        // other outcome drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio168177.this.pendingRequestCode = -1;
                                Radio168177.this.pendingPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio168177.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio168177.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio168177.this.pendingRequestCode = -1;
                                Radio168177.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio168177.this.pendingRequestCode = -1;
                        Radio168177.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask directly, with requestCode as the routing key for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request code 3 maps to ringtone type 4, which getRingtoneName treats as the alarm sound;
        // codes 1 and 2 pass through unchanged, and any other code does nothing.
        switch (requestCode) {
            case 1: {
                this.setRingtone(position, 1);
                break;
            }
            case 2: {
                this.setRingtone(position, 2);
                break;
            }
            case 3: {
                this.setRingtone(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file. maxAgeMillis goes in as
     * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.action.LOAD", null, this, Radio168177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio168177_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. The task fields are cleared at once, while the
     * dialog work is posted through handler so it runs on the main thread whichever thread
     * delivers the metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    Radio168177.this.removeDialog(3);
                    Radio168177.this.applyStreamMetadata(audioItem, metadata);
                    // A new info always opens scrolled to the top, unlike a restored dialog that
                    // keeps trackInfoScrollY.
                    Radio168177.this.trackInfoScrollY = 0;
                    Radio168177.this.showingTrackInfo = true;
                    Radio168177.this.showDialog(2);
                    Radio168177.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode goes onto the activity's playlist and onto the service's playlist separately,
     * because they can be different objects. The enum name is stored under PLAYLIST_MODE with a
     * synchronous commit, where currentShuffleMode and expandPlaylist read it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode, while the activity's playlist field is set
     * directly. The name stored under REPEAT_MODE is what defaultRepeatMode applies to later
     * loaded or expanded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Fills the track info texts for a stream item. Metadata that is null or the
     * StreamMetadata.empty() instance, compared by reference, gives just the item title and no
     * stream section. Otherwise a non-empty song title is added below the item title after a blank
     * line, and the stream section gets five lines: online or offline (any non-zero status counts
     * as online), current and unique listeners, peak, maximum and bitrate.
     */
    private void applyStreamMetadata(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which value;
     * the cancel listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button replaces play only while the service is playing this activity's own
     * playlist; playing another playlist still shows play.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        // The buttons are looked up on first use and cached; either may be absent, and a missing
        // one is simply skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    // Radio activities have no seek bar or download cache; these report that fixed feature set.
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheSupported() {
        return false;
    }

    /**
     * Playlists loaded or expanded through PlaylistManagerReceiver get this repeat mode: the one
     * stored under REPEAT_MODE, else OFF.
     */
    private Playlist.RepeatMode defaultRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        String savedMode = this.getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved against the service's cache directory.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null uri counts as not new, so no stream query is started for it.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Sends the user to the system screen that grants this package permission to change system
     * settings, keeping the pending action. The screen returns through onActivityResult with code
     * 50, which checks canWriteSettings and then resumes requestRingtone, where the storage
     * permission is handled next.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio168177.this.pendingRequestCode = -1;
                        Radio168177.this.pendingPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        Radio168177.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio168177.this.pendingRequestCode = -1;
                        Radio168177.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio168177.this.pendingRequestCode = -1;
                Radio168177.this.pendingPosition = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing until the service is bound and a playlist is given. When the service has no
        // playlist, the given one is attached directly.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds currentPlaylist itself, indices are already
                // shared and only the playback state is copied. A service playlist that is not the
                // same logical list is left untouched and the method returns without attaching.
                if (!servicePlaylist.equals(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise the item is searched in the new list by identity,
                    // then by uri. Example: the service's current item sits at index 5 of the new
                    // list; indexOf returns 5 and that becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the text color of the toolbar theme; any other value is used as given. When no
     * toolbar theme attribute resolves, accentColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.dimmedColor = this.accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // dimmedColor becomes a secondary shade derived from accentColor through the toolbar
            // theme, or stays equal to accentColor when no theme resolves.
            this.dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the tint.
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each ending with a toast when it fails: storage mounted, playlist
     * present, valid position, not a live stream, and, for type 1 only, a telephony radio. Only
     * then is SetRingtoneService started with the item, the playlist's audio folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Radio168177.isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem;
                if (this.currentPlaylist.isValidIndex(position)) {
                    audioItem = this.currentPlaylist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up on first use and cached in timeView, which is also the view the blink
     * timer and progressRunnable work on.
     */
    private void setCurrentTime(String time) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(time);
        }
    }

    /**
     * Makes the given index current and asks the service to play it, but only when the adapter has
     * an item there and the service is bound; otherwise only the local current index moves.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 3;
            // Autoplay is turned off so the explicit TRACK_INDEX in the play intent decides what
            // plays.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which only writes the title
            // while that field is null, read the new track's text.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.bindRequested = true;
                // While unbound, the UI refresh is left to onServiceConnected.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving even when the
     * title view does not exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps ringtone type to a label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * type, for example 3, throws IllegalArgumentException.
     */
    private String getRingtoneName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases the fixed prefix, producing "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. The builder
     * carries only the path, shuffle mode, repeat OFF and owner class, and is placed in the
     * manager's static current-playlist slot before the intent starts; the arrays travel as
     * resource ids in the intent. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED, which applies the stored modes and stops the refresh progress started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168177_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio168177/radio_playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio168177_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168177_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168177_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168177_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168177_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio168177_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }

    /**
     * The adapter is created on first call and later only given the new playlist, then the saved
     * scroll position is restored. A requested track, or the first one when autoPlayFirst is set,
     * plays only when the service is stopped, or paused on a different playlist; the check reads
     * as isStopped() || (isPaused() && !isServicePlaylist), so a paused session of this same
     * playlist is left alone.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio168177));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }
        this.restoreListPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so a later refresh
                // does not start it.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isServicePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: stored preference, then the activity's playlist, then the service's
     * mode, then SEQUENTIAL. valueOf throws IllegalArgumentException on a stored name that is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * getPreferences uses a file private to this activity class; with no saved value the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible;
     * that is stored as 0. The player state and current track are saved alongside when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The timer is stopped and the label forced visible only when timeView has been found, so
     * blinking never leaves the time hidden; with no time view the timer is left as it is.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service holds the
     * same logical playlist; most broadcast and control handling depends on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 changing system settings needed no runtime grant, so older devices count
     * as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The label is reset even when no seek bar exists.
        this.setCurrentTime("0:00");
    }

    /**
     * Phone type PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded now; otherwise the request is parked
     * in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean deferred;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        this.startProgressWhenReady = deferred;
    }

    /**
     * Also clears a parked request, so a later onCreateOptionsMenu does not start the progress.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Brings the controls in line with the service, but only while it plays this playlist. The
     * title is written only when trackTitleView was cleared, the time comes from the service
     * position (0:00 when -1 or no track), and a playing service starts the once-a-second progress
     * loop.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist passes to the manager through its static current-playlist slot, which must be
     * set before the SAVE intent is handled; the PLAYLIST_SAVED reply causes no action here.
     */
    private void savePlaylistToManager() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.action.SAVE", null, this, Radio168177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio168177_playlist.json");
        Radio168177_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as the adapter's NO_POSITION, are ignored; a valid click plays the
     * row and logs a Play analytics event.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio168177.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio168177");
    }

    /**
     * Each entry's item id carries the list position, which onContextItemSelected reads back with
     * getItemId. Group ids select the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The info entry needs a readable item, and the ringtone entry also needs a telephony
     * radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio168177_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now there and an
     * action is pending, requestRingtone resumes it; if not, the pending action is dropped. All
     * results are also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.requestRingtone(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands this activity's playlist to the service and starts its current
                    // index, or 0 without a playlist, as player type 3; without a bound service
                    // nothing happens.
                    if (this.audioService == null) return;
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio168177.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio168177");
                    return;
                }
                case R.id.pause: {
                    if (this.audioService == null) return;
                    // Pause and stop need the bound service only for its action names and class;
                    // the command itself travels through startService.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                case R.id.stop: {
                    if (this.audioService == null) return;
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                case R.id.prev: {
                    // With the service playing this playlist, the service moves to the other
                    // track. Otherwise only the local current index moves and the list is redrawn,
                    // with no playback started.
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.next: {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode
                    // first.
                    if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the mode
                    // counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.currentPlaylist != null ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The item id carries the playlist position; -1 means the item did not come from a
     * position-based menu and goes to the superclass. Handled groups return true, unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only remembers the item and opens the progress dialog; onPrepareDialog for id 3
        // starts the actual lookup.
        if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem selected = this.currentPlaylist.getItem(itemId);
                if (selected != null) {
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // The ringtone, notification and alarm groups first need system-settings write
                // access; with it the storage permission step follows, without it the settings
                // screen is opened first.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtone(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtone(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtone(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
                // Shares plain text for the chosen item. An empty text would fall back to the app
                // name wrapped in listening_to; a missing item or playlist shows a toast instead.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem selected = this.currentPlaylist.getItem(itemId);
                        if (selected != null) {
                            String text = this.getNowPlayingText(selected);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTheme.getAppName(this, this.appThemeId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Group 11 downloads a non-live, downloadable item and has it played when the download
            // ends. A PendingIntent for the service's PLAY action carries index, player type,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the
            // playlist file.
            case 11: {
                if (this.currentPlaylist != null) {
                    AudioItem selected = this.currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents apart,
                        // because PendingIntents with equal intents and equal request codes are
                        // merged and extras do not count.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio168177_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio168177_PlaylistManager.createLoadIntent(this, "Radio168177_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same autoplay PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Radio168177.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio168177");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Group 12 only downloads, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false.
                if (this.currentPlaylist != null) {
                    AudioItem selected = this.currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.cacheService.startDownload(selected.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download requires a bound cache service; otherwise nothing happens.
                if (this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem selected = this.currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio168177.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio168177");
                break;
            }
            case 16: {
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist.
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Group 18 stops playback when the row is the current track, and resets the row's
                // cache status code to 0 whenever a cache service is bound; the list is redrawn
                // only if something changed.
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setStatusCode(this.currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setStatusCode(this.currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deleting the cached copy goes to the bound service, or through a DELETE intent
                // when unbound.
                if (this.currentPlaylist != null) {
                    AudioItem selected = this.currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selected.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.delete(selected.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds the controls, restores saved state, and either builds the playlist from resources or
     * asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio168177_activity_title);
        // The stub is swapped for the radio_controls layout; if it has already been inflated,
        // findViewById no longer finds it and this step is skipped.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appThemeId == -1) {
            this.appThemeId = AppTheme.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A fetch that was still running at save time also counts as restoring track info.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The extra is removed after reading, so a later read of the same intent does not play
            // the track again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.removeExtra("AutoPlayTrack");
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Radio168177_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168177_track_types, R.array.Radio168177_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh start asks for a file at most 24 hours old; when track info is being
                // restored the age limit passed is 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in memory straight from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio168177/radio_playlist_7";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio168177_track_files, R.array.Radio168177_track_titles, R.array.Radio168177_track_descriptions, R.array.Radio168177_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation the flags come from the bundle; a fresh start works them out here.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio168177_track_types, R.array.Radio168177_track_files);
            }
            if (Radio168177_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // The volume keys change media volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // The first coloring comes from the toolbar theme; onToolbarSwatchReady may repaint later
        // with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info view, 3 the indeterminate progress shown
     * while info is fetched. Managed dialogs are built once and then go through onPrepareDialog on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both dismissal paths clear the flag, so a later recreation does not
                        // reopen the dialog.
                        Radio168177.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio168177.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup and removes the dialog, so the next
                        // showDialog(3) runs onCreateDialog and onPrepareDialog again.
                        if (Radio168177.this.trackInfoTask != null) {
                            Radio168177.this.trackInfoTask.cancel(true);
                            Radio168177.this.trackInfoTask = null;
                            Radio168177.this.pendingTrackItem = null;
                            Radio168177.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item stays only when a
     * refresh action is needed, and a progress start that waited for the item runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its callback does not open dialogs after destruction; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns the superclass result only for items not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This activity always reports that there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Radio168177.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio168177");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items act only with a playlist; otherwise they fall through to the
                // superclass.
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text wrapped in listening_to,
                // skipping the no_track placeholder, and appends the uri of a remote current item.
                // Without a service track it uses the activity playlist's current item, and with
                // nothing at all it falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTheme.getAppName(this, this.appThemeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                // Shuffle items return false after changing the mode, so the superclass also sees
                // them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so it survives a later restart or refresh.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2, each section is shown only when its text is non-empty. GONE removes the
        // heading, rule and text together, so no gap is left.
        if (id == 2) {
            // Sections are filled only while the dialog is flagged as shown and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title placeholder instead
                    // of a blank line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; a scrollTo before layout would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio168177.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the lookup by item type: live streams query stream metadata, assets read the
            // packaged file, and everything else reads the file at the uri. Without a pending item
            // the progress dialog is simply removed.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the network query and opens the
                    // dialog with empty metadata at once.
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                Radio168177.this.showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        Radio168177.this.trackInfoTask = null;
                        Radio168177.this.pendingTrackItem = null;
                        if (Radio168177.this.handler != null) {
                            Radio168177.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio168177.this.removeDialog(3);
                                    // A lookup with no title falls back to the item's own title;
                                    // the stream section is cleared because only stream metadata
                                    // fills it.
                                    Radio168177.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Radio168177.this.trackInfoArtist = artist;
                                    Radio168177.this.trackInfoAlbum = album;
                                    Radio168177.this.trackInfoYear = year;
                                    Radio168177.this.trackInfoShoutcast = "";
                                    Radio168177.this.trackInfoDescription = audioItem.description;
                                    Radio168177.this.trackInfoScrollY = 0;
                                    Radio168177.this.showingTrackInfo = true;
                                    Radio168177.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // openFd fails, for example, for missing or compressed assets; the dialog
                        // then opens with only the title and description, through the same posted
                        // sequence as a successful lookup.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio168177.this.removeDialog(3);
                                    Radio168177.this.applyStreamMetadata(audioItem, null);
                                    Radio168177.this.trackInfoScrollY = 0;
                                    Radio168177.this.showingTrackInfo = true;
                                    Radio168177.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                this.trackInfoTask = localInfoTask;
                localInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // The removal is posted rather than done directly, so it runs after this preparation
            // has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio168177.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, as in requestRingtone. An empty
     * grantResults array, as when the request is interrupted, counts as a denial. The pending
     * values are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed here. A manager status of EXPANDED re-expands from
     * resources, SAVED reloads the file with a 24-hour age limit, and other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Radio168177_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (loadState == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when non-null, so onCreate reads null otherwise. The dialog
     * scroll is captured only while the info dialog is shown; otherwise the last value set in the
     * field is not stored under TrackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * The play-mode preference is re-read on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getPlayMode(this);
        // The START intent with player type 3 creates the service if needed; bindRequested
        // prevents a second bind while the first connection is still pending.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so registrations and unregistrations stay paired.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Has an effect only if the service is already bound and playing this playlist; otherwise
        // onServiceConnected repeats the refresh.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio168177_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToManager();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Only a completed binding is released, since unbinding a connection that was never bound
        // throws IllegalArgumentException. A bind still pending here leaves bindRequested true, so
        // onStart will not issue another bind.
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next refresh look them up again and rewrite the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 keeps the current background; the text color is applied either way, and
        // -1 there falls back to the toolbar theme.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService; onReceive checks the action and
     * takes no further step.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager answers. LOADED and EXPANDED adopt the manager's static current
     * playlist with the stored repeat mode and current shuffle mode, NOT_LOADED starts an
     * expansion, SAVED is ignored, and ERROR reads a status.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = true;
            if (loaded) {
                // attachToService becomes false when there is no service, or when the service
                // holds a playlist that is not this one; a service without any playlist still gets
                // this one. The test reads null || (playlist != null && !same).
                if (Radio168177.this.audioService == null
                        || Radio168177.this.audioService.getPlaylist() != null && !Radio168177.this.audioService.getPlaylist().isSamePlaylist(Radio168177.this.currentPlaylist)) {
                    attachToService = false;
                }
                // Loaded playlists get the stored repeat mode and the current shuffle mode,
                // whatever the file holds. The playlist is then written back at once.
                Playlist.RepeatMode repeatMode = Radio168177.this.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio168177.this.currentShuffleMode();
                Playlist playlist = Radio168177_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio168177.this.currentPlaylist = playlist;
                    Radio168177.this.currentPlaylist.repeatMode = repeatMode;
                    Radio168177.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio168177.this.syncServicePlaylist(Radio168177.this.currentPlaylist);
                    Radio168177.this.refreshAdapter();
                    Radio168177.this.savePlaylistToManager();
                    if (attachToService) {
                        // attachToService being true implies audioService was non-null when it was
                        // computed.
                        Radio168177.this.audioService.setPlaylist(Radio168177.this.currentPlaylist);
                        Radio168177.this.audioService.playerType = 3;
                    }
                    Radio168177.usesSeekBar();
                    Radio168177.isLiveRadio();
                    Radio168177.this.refreshPlaybackUi();
                    // A paused service on this playlist restarts the blinking time label after the
                    // reload.
                    if (Radio168177.this.audioService != null && Radio168177.this.isPlayingPlaylist()
                            && Radio168177.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio168177.this.startBlinking();
                    }
                    Radio168177.isCacheSupported();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the playlist from resources instead.
                Radio168177.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio168177.this.audioService == null
                        || Radio168177.this.audioService.getPlaylist() != null && !Radio168177.this.audioService.getPlaylist().isSamePlaylist(Radio168177.this.currentPlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Radio168177.this.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio168177.this.currentShuffleMode();
                Playlist playlist = Radio168177_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio168177.this.currentPlaylist = playlist;
                    Radio168177.this.currentPlaylist.repeatMode = repeatMode;
                    Radio168177.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio168177.this.syncServicePlaylist(Radio168177.this.currentPlaylist);
                    Radio168177.this.refreshAdapter();
                    if (attachToService) {
                        Radio168177.this.audioService.setPlaylist(Radio168177.this.currentPlaylist);
                        Radio168177.this.audioService.playerType = 3;
                    }
                    Radio168177.isCacheSupported();
                }
                // The refresh progress stops after expansion even when the manager returned no
                // playlist.
                Radio168177.this.stopRefresh();
                return;
            }
            if (!"com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
                    // name. Only ERROR_EXPANDING stops the refresh.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(status);
                    switch (loadState) {
                        case ERROR_EXPANDING: {
                            Radio168177.this.stopRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio168177.isCacheSupported();
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, ignoring them all unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio168177.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the time, so the
                    // controls react before playback actually starts.
                    case Preparing: {
                        if (Radio168177.this.audioService != null) {
                            Radio168177.this.setTrackTitle(Radio168177.this.audioService.getNowPlayingText());
                        }
                        Radio168177.this.updateControls(true);
                        Radio168177.this.stopBlinking();
                        if (Radio168177.this.seekBar != null) {
                            Radio168177.this.seekBar.setProgress(0);
                        }
                        Radio168177.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio168177.this.resetProgress();
                        Radio168177.this.updateControls(false);
                        Radio168177.this.stopBlinking();
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder, which is kept.
                        if (Radio168177.this.statusText != null
                                && !Radio168177.this.statusText.equals(Radio168177.this.getString(R.string.no_track))) {
                            Radio168177.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio168177.usesSeekBar();
                        Radio168177.isLiveRadio();
                        Radio168177.this.refreshPlaybackUi();
                        Radio168177.this.updateControls(true);
                        Radio168177.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio168177.this.updateControls(false);
                        Radio168177.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = Radio168177.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio168177.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    Radio168177.this.seekBar.setProgress(position);
                    Radio168177.this.setCurrentTime(Radio168177.formatTime(position));
                    return;
                }
                Radio168177.isLiveRadio();
                int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                Radio168177.this.setCurrentTime(Radio168177.formatTime(position));
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio168177.showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text arriving
                // while the service is stopped is blanked, unless the title currently shows the
                // placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio168177.this.audioService != null && Radio168177.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio168177.this.statusText != null
                            && !Radio168177.this.statusText.equals(Radio168177.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio168177.this.getString(R.string.no_track);
                }
                Radio168177.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED causes no action; ERROR shows its message in the title line when one
            // is given.
            if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio168177.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on storage and
     * with the service's playback, off the main thread. The activity field must be set before
     * execute, because doInBackground reads the activity's playlist and services through it. The
     * loops stop early once the task is cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio168177 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheReadable = isExternalStorageMounted();
                boolean canDownload = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in; isCurrent
                    // is only acted on together with isServicePlaylist, so that item's comparison
                    // result has no effect.
                    AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // An item marked cached whose file is missing, or whose storage is
                                // unmounted, is flagged as not on the device. A DOWNLOADED record
                                // not yet marked cached becomes on device if its file exists, or
                                // falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setOnDevice(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a network connection,
                                // and only if downloadable and not a live stream. Items still
                                // marked PLAYING or STREAMING that are not the service's current
                                // track are set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its status
                            // unchanged.
                            if (isServicePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no download is
                    // started and no playback state is written.
                    int size = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheReadable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setOnDevice(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setOnDevice(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // The boxed flag from doInBackground; the list is redrawn on the main thread only when
            // something changed, the task was not cancelled and the list still exists.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
