/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService and keeps the
 * on-screen controls in step with the service's local broadcasts. onCreate either builds the
 * playlist from resource arrays or asks Radio218189_PlaylistManager to load or expand it; the
 * result comes back through PlaylistManagerReceiver, which installs it and passes it to the
 * service. onStart binds to the service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Buttons, list taps and the per-row context menu send
 * action intents to the service or to AudioCacheService. Setting a track as a ringtone passes
 * through a write-settings screen and a storage permission prompt before SetRingtoneService is
 * started. Track details are fetched in a background task behind progress dialog 3 and shown in
 * dialog 2.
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
 * The activity serves as the click listener for its control buttons, the track-click listener and
 * the item-context-menu listener, so refreshPlaylistView hands this to the adapter for all three
 * roles.
 */
public class Radio218189 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Lower-cases "Radio" and appends "_event", so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio218189_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the key "material".
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * The field is static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme.getThemeId only while it still
     * holds -1, and the share fallbacks pass it to AppTheme.getAppName.
     */
    int accentColor = -1;

    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Together with pendingTrackIndex this holds a ringtone request (menu code 1 to 3 and playlist
     * position) while a rationale dialog, the system permission prompt or the write-settings
     * screen is open; -1 in both means no request is pending, and each outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved while dialog 2 is open and reapplied after
     * layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings make up the content of dialog 2; they are saved in onSaveInstanceState
     * and restored in onCreate so the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; context menu group 6 sets it before dialog 3 opens,
     * and it is cleared by fetchTrackInfo, by cancelling dialog 3, by an asset read error and in
     * onDestroy.
     */
    AudioItem gettingTrackItem;
    /**
     * The running detail task, kept so the cancel listener of dialog 3 and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isDifferentFromLastHtml; a match skips the network fetch. It
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from fetchTrackInfo until dialog 2 is dismissed with OK or cancelled; onCreate also
     * uses it to pick a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist is managed by Radio218189_PlaylistManager (loaded, expanded and saved
     * by that service) rather than built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it.
     */
    private boolean autoStartPending;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh menu entry, or null before the menu exists or when the entry was removed;
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; it is true only
     * for a managed playlist.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh entry existed; onCreateOptionsMenu replays
     * it and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * The view references are looked up lazily by id; onStop drops seekBar and trackTitleView so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing and saved under
     * "StatusText".
     */
    private String statusText;

    /**
     * A single toast is reused, so rapid mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast statusToast = null;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or unbinding;
     * bindPending is true from bindService until onStop clears it, which stops a second bind while
     * one is in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Blink state of the current time label while paused
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * fetchTrackInfo and onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index to auto-play once the playlist is ready.
     * Set from an intent extra; consumed (reset to -1) after first use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * toolbarColorOverride is the tint given to the controls; toolbarColorResolved is the
     * secondary colour that applyToolbarColor derives from it.
     */
    private int toolbarColorOverride = -536870913;
    private int toolbarColorResolved = -536870913;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * -1 asks for the theme colour: the text colour of the toolbar_theme attribute becomes the
     * override, and if that attribute is missing the previous override is kept. The secondary
     * colour is then derived from the override, and the override tints the play, pause and stop
     * images and the title and time labels. A view missing from the layout is skipped.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColorOverride = newColor;
            }
        } else {
            toolbarColorOverride = newColor;
        }

        toolbarColorResolved = toolbarColorOverride;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarColorResolved = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), toolbarColorOverride);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(toolbarColorOverride);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(toolbarColorOverride);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only while the service is known and holds a playlist that isSamePlaylist matches with
     * this screen's; the receivers, prev/next and the playback UI use it to ignore playback
     * started elsewhere.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private AudioService audioService;
    /**
     * Binding is asynchronous, so the work that needs the service (adopting its playlist and
     * auto-starting a track) waits for this callback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // later steps guard against a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Reconnecting to a paused session of this playlist restarts the blinking time label.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service already holds a non-empty playlist that matches, its instance
            // replaces the local one so indices and the current track agree; when the service has
            // no playlist or an empty one, the local playlist is handed to it. A non-empty,
            // different playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean reused = playlist.isSamePlaylist(servicePlaylist) ? true : false;
                    if (reused) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start the track requested at launch, or the first one
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // The first track starts only when the service is stopped, or is paused on a
                    // different playlist; a paused session of this playlist stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, then appends a space
     * and the URI for remote items. For example, title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)". Without a title the URI alone is used, or "". The result
     * always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String detail = title + " (";
                    if (hasArtist) {
                        detail = detail + artist;
                        if (hasAlbum) {
                            detail = detail + ", " + album;
                        }
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail = detail + album;
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasYear) {
                        detail = detail + year;
                    }
                    title = detail + ")";
                }
                result = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                result = (uri != null && uri.length() > 0) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already
     * granted, sets the sound at once and clears the request. The menu code 1 to 3 doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type to set.
     */
    private void setRingtoneOrRequestPermission(final int type, final int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = itemIndex;
        // A check result other than PERMISSION_GRANTED means the permission is not held.
        int writeExternalCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains the request
            // first and only its OK button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Uses the stored code rather than the type parameter; both hold the
                            // same value at this point.
                            ActivityCompat.requestPermissions(Radio218189.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        } else {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // The same click listener is passed for both buttons and tells them apart by
                // which.
                showPermissionRationale(message, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu codes 1, 2 and 3 are passed on as the RingtoneManager types for ringtone,
            // notification and alarm.
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD the saved JSON file, accepting it only if it is no
     * older than maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.action.LOAD", null, this, Radio218189_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218189_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and item first, so the cancel listener of dialog 3 finds nothing to cancel,
     * then posts the dialog work to the main thread. The runnable closes the progress dialog,
     * fills the track info fields from the item and optional stream metadata, and opens dialog 2.
     */
    void fetchTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                String shoutcast = "";
                // Compares by reference with the instance returned by StreamMetadata.empty(), so
                // only that exact instance counts as no metadata.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line,
                    // then the song; for example "Radio X", a blank line and "Tune", joined with
                    // the platform line separator.
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                    String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    // Builds five lines: online or offline status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate.
                    shoutcast = status + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked so onPrepareDialog hides those rows, and the
                // scroll is reset to the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastHtml(item.uri);
            }
        });
    }

    /**
     * Shows an alert with the message; both buttons share one click listener, and the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, positiveListener);
        builder = builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder = builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog createdDialog = builder.create();
        createdDialog.show();
    }

    /**
     * Pause is shown only when the caller reports playback and the service is playing this
     * screen's playlist; otherwise play is shown. When both buttons exist exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean controlsThisPlaylist = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setVisibility(controlsThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (controlsThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null or for a URI equal to lastBadHtml, true otherwise; for example, with
     * lastBadHtml null and a URI "a", the result is true.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html == null || html.equals(this.lastBadHtml)) ? false :true;
    }

    /**
     * Records the request and explains it in a dialog; OK opens the system screen that lets this
     * package modify system settings, with request code 50, and onActivityResult resumes the
     * request from there. Any other outcome drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI is written out in full and has to match the application id
                    // for the settings screen to open this app's entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                    startActivityForResult(intent, 50);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, positiveListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * type is one of the three RingtoneManager types. The checks run in order, storage, playlist,
     * index, live stream, telephony, and the first to fail shows its own message and stops.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            String format = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem, so an out-of-range position ends in the could-not-get-item
        // message.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds go ahead on
        // devices without a phone.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the actual work; it receives the item, the playlist folder and
        // the RingtoneManager type, and its RINGTONE_SET and ERROR broadcasts reach
        // SetRingtoneReceiver.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Static, so CacheSyncTask can call it from its background thread.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the time label on first use and does nothing when the layout has none.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A device without a telephony manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the result is
     * true; from API 23 the system reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Finishes a ringtone choice after the storage permission prompt. Codes 1 to 3 come from
     * setRingtoneOrRequestPermission and map to the ringtone, notification and alarm types; an
     * empty grantResults array means the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array fails the length check, so nothing is set and the
                // request is dropped below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Cleared for every request code, including those handled by super.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If settings can now be
        // written, the stored request goes back through setRingtoneOrRequestPermission, which may
        // still ask for storage; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is passed on to the superclass as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service before starting it, so the
                // button takes over from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track to play is the playlist's current index, or 0 without a playlist; for
                // example, a playlist sitting at index 2 sends TRACK_INDEX 2.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                // Logs a Play event in the Radio category labelled with the class name.
                Analytics.logEvent("Radio", "Play", "Radio218189");
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the service itself steps back; otherwise
            // only the local position moves and the list is redrawn, and nothing starts playing.
            if (isPlaylistPlaying()) {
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
            return;
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the saved preference that
            // getPlaybackMode reads first.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode or from the saved default.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatDefault();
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
            return;
        }
    }

    /**
     * Moves the local playlist to index, then, if the adapter yields an item and the service is
     * known, hands the playlist to the service and sends a play intent for that index. Without an
     * adapter item or a service nothing is played.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next updatePlaybackUi look it up again and reload
            // the now-playing text, because updatePlaybackUi sets the title only while this
            // reference is null.
            this.trackTitleView = null;
            // Not yet bound: bind with the same play intent and mark the bind pending, and
            // onServiceConnected refreshes the UI; if already bound, refresh now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text even when the label cannot be found, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws, so callers must map
     * menu code 3 to TYPE_ALARM first.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // For ringtone, notification and alarm the write-settings check comes first,
                    // and only then the storage permission inside setRingtoneOrRequestPermission.
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    AudioItem shareItem = null;
                    String shareText = null;
                    if (playlist != null) {
                        shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            shareText = buildNowPlayingText(shareItem);
                            // The fallback to the app name applies only if buildNowPlayingText
                            // returned an empty string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 is all that happens here;
                        // onPrepareDialog for dialog 3 starts the matching fetch task.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    final AudioItem dlItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (dlItem != null && dlItem.isDownloadable()) {
                        if (!dlItem.type.isLiveStream()) {
                            // The fresh id is the request code of the play PendingIntent, and a
                            // second fresh id is used for the load PendingIntent, so each download
                            // gets PendingIntents distinct from earlier ones.
                            int notifyId = IdGenerator.next();
                            Playlist dlPlaylist = playlist;
                            String dlTitle = dlItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                            if (dlPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", dlPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio218189_PlaylistManager.getActionPrefix());
                            if (dlTitle != null && !dlTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", dlTitle);
                            }
                            // A PendingIntent for reloading this screen's playlist file travels
                            // with the play request.
                            Intent loadPlaylistIntent = Radio218189_PlaylistManager.createLoadIntent(this, "Radio218189_playlist.json");
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, notifyId, playIntent, 0);
                            if (playPending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent is
                                // sent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(dlItem.uri, false, true, playPending);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", dlItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playPending);
                                    startService(dlIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio218189");
                            }
                        }
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    if (dlItem != null && dlItem.isDownloadable()) {
                        if (!dlItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download only: the same path as group 11 without a play
                                // PendingIntent and with AUTOPLAY false.
                                audioCacheService.startDownload(dlItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", dlItem.uri);
                                dlIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13:
                // Cancelling a download needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem pauseItem = playlist.getItem(position);
                    if (pauseItem != null) {
                        audioCacheService.cancelDownload(pauseItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio218189");
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the current track playback is stopped before the cache state is reset to
                    // NONE; for any other row only the cache state is reset. The list is redrawn
                    // whenever something changed.
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean needRefresh = false;
                    if (isCurrentlyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // DELETE intent carries the item URI.
                        if (audioCacheService != null) {
                            audioCacheService.delete(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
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
        Intent intent;
        boolean notificationAutoPlay = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio218189_activity_title);

        // Inflate the radio controls into the music controls slot
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up and wired once here; later lookups reuse the cached
        // references.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only while still -1, so a value set earlier is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppTheme.getThemeId(this);
        }
        boolean showingTrackInfoRestored = false;
        // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // A fetch that was under way when the activity was destroyed counts as showing
                // track info, which forces a zero maximum age below.
                showingTrackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the label is not blank before the service
            // reconnects.
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track index to auto-play, passed by the launching intent
        intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity does not replay a
        // launch autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean notificationExtra = intent.getBooleanExtra("fromNotification", false);
            notificationAutoPlay = notificationExtra;
        }
        // For example, a fresh launch without fromNotification sets true, a launch with
        // fromNotification true sets false, and a recreated activity sets false.
        this.autoStartPending = (savedInstanceState == null && !notificationAutoPlay);

        // If the manager is not already expanding: a managed playlist is loaded from file, while
        // any other playlist is built in place from the resource arrays and shown at once.
        if (!Radio218189_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio218189_track_types, R.array.Radio218189_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is showing or being restored the age
                // is 0.
                long maxAgeMillis = (!showingTrackInfo && !showingTrackInfoRestored) ? 86400000L :0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio218189/radio_playlist_2";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio218189_track_files, R.array.Radio218189_track_titles, R.array.Radio218189_track_descriptions, R.array.Radio218189_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle preference applies; repeat starts at OFF.
                withTracks.shuffleMode = getPlaybackMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // An expansion is already running: the flags are recomputed only on a fresh start, and
            // the spinner is shown if the manager is still loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio218189_track_types, R.array.Radio218189_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Radio218189_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation of the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme text colour for the controls until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both end the track info state, so it is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is running; the task is cancelled and
                        // the cached progress dialog is discarded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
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
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Radio218189.getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio218189");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can return to
                // it.
                saveListState();
                expandPlaylist();
                Radio218189.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio218189");
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String nowPlayingText = "";
                String trackTitle;
                // Prefers the service's now-playing text unless it is the no-track text, then
                // appends the URI of a remote current item; for example "Song" on a remote item
                // yields the listening_to text for "Song", a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                    nowPlayingText = trackTitle;
                }
                // Falls back to the app name when nothing else produced text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = trackInfoTitle;
                View artistHeading;
                // An empty or missing title shows the track-has-no-title text.
                if (title != null && title.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the dialog has been laid out, so the
                        // saved offset is applied to the real content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
        } else if (id == 3 && gettingTrackItem != null) {
            final AudioItem currentItem = gettingTrackItem;
            // Live streams are fetched from the network unless the URI equals lastBadHtml, in
            // which case the dialog opens at once with empty metadata.
            if (currentItem.type.isLiveStream()) {
                this.gettingTrackItem = currentItem;
                if (isDifferentFromLastHtml(currentItem.uri)) {
                    Radio218189StreamCallback callback = new Radio218189StreamCallback(this, currentItem);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{currentItem.uri});
                    return;
                } else {
                    fetchTrackInfo(currentItem, StreamMetadata.empty());
                    return;
                }
            } else {
                this.gettingTrackItem = currentItem;
                Radio218189TrackInfoCallback listener = new Radio218189TrackInfoCallback(this, currentItem);
                // Assets are read through an AssetFileDescriptor; other items are passed to
                // LocalInfoTask by URI.
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        AssetFileDescriptor fd;
                        String fileName = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        boolean hasFolder = folder != null && !"".equals(folder);
                        // Asset names are relative to the playlist folder; for example folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        if (hasFolder) {
                            fileName = folder + "/" + fileName;
                        }
                        fd = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            Radio218189AssetErrorRunnable errorRunnable = new Radio218189AssetErrorRunnable(this, currentItem);
                            this.handler.post(errorRunnable);
                            return;
                        }
                        return;
                    }
                } else {
                    LocalInfoTask localTask = new LocalInfoTask(listener);
                    this.trackInfoTask = localTask;
                    localTask.execute(new String[]{currentItem.uri});
                    return;
                }
            }
        }
        // Reached for dialog 3 only when no item was set, since every branch with an item returns
        // first; a no-track runnable is posted instead.
        if (id == 3) {
            if (this.handler != null) {
                Radio218189NoTrackRunnable noTrackRunnable = new Radio218189NoTrackRunnable(this);
                this.handler.post(noTrackRunnable);
                return;
            }
            return;
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio218189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read the current stream mode preference
        this.streamMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // bindPending blocks a second bind while the first is in flight.
            bindPending = true;
            // The bind intent names the START action with player type 3.
            Intent bindIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // All receivers are registered with LocalBroadcastManager, so they hear only
            // broadcasts sent inside this app.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this does nothing; onServiceConnected repeats it.
        updatePlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio218189_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the toolbar swatch: the first colour becomes the controls background,
     * the second tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bottomColor) {
        // A colour of -1 leaves the controls background unchanged; bottomColor goes to
        // applyToolbarColor, where -1 means the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bottomColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background and brings each cache record into line with the file on
     * disk and, while the service plays this playlist, with the player state. It returns whether
     * any record changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        Radio218189 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist activePlaylist = activity.playlist;
            if (activePlaylist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run and reused for every item.
                final boolean storageMounted = isExternalStorageMounted();
                final boolean online = NetworkState.isConnected();
                boolean isCurrent = false;
                String audioItemId;
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activePlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When the service plays another playlist, the empty item is the reference, so
                    // isCurrent is computed against it.
                    if (playingPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    final int n = activePlaylist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activePlaylist.getItem(i);
                        if (item == null)
                            continue;
                        audioItemId = item.uri;
                        isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(audioItemId)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(audioItemId);
                            // An entry marked as on the device whose file is missing loses that
                            // flag; without mounted storage or a file name, every such entry loses
                            // it.
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                // fileExists stays false unless storage is mounted and the
                                // cache entry has a file name, so without it every item marked
                                // downloaded has that flag cleared here.
                                if (storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setOnDevice(audioItemId, false);
                                    changed = true;
                                }
                            } else {
                                // A DOWNLOADED entry not yet marked as on the device is marked if
                                // its file exists, and reset to NONE if it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (storageMounted && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setOnDevice(audioItemId, true);
                                    else
                                        activity.audioCacheService.setStatus(audioItemId, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading when online, if it is downloadable
                            // and not a live stream; a PLAYING or STREAMING entry that is not the
                            // service's current item becomes STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.startDownload(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(audioItemId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current item of the service's playlist takes its state from the
                        // player: PLAYING or STREAMING while playing, PAUSED while paused; any
                        // other player state leaves the entry alone.
                        if (!playingPlaylist || !isCurrent)
                            continue;
                        final AudioService svc = activity.audioService;
                        CacheItem.CacheState newState;
                        if (svc.isPlaying()) {
                            if (svc.isStreaming())
                                newState = CacheItem.CacheState.STREAMING;
                            else
                                newState = CacheItem.CacheState.PLAYING;
                        } else if (svc.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setStatus(audioItemId, newState);
                        changed = true;
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // written.
                    final int n = activePlaylist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activePlaylist.getItem(i);
                        if (item == null)
                            continue;
                        audioItemId = item.uri;
                        if (activity.audioCacheService.hasItem(audioItemId)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(audioItemId);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setOnDevice(audioItemId, false);
                                    changed = true;
                                }
                                continue;
                            }
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (storageMounted && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                }
                                if (fileExists)
                                    activity.audioCacheService.setOnDevice(audioItemId, true);
                                else
                                    activity.audioCacheService.setStatus(audioItemId, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask() {
            activity = Radio218189.this;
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
     * LOADED and EXPANDED install the manager's playlist with the saved repeat and shuffle modes,
     * hand it to the service and redraw the list. NOT_LOADED falls back to expanding, and an ERROR
     * status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            PlaylistStatus status;
            if ("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean serviceHasPlaylist = true;
                // && binds tighter than ||, so the flag is false when there is no service or when
                // the service holds a different playlist, and true when the service holds none or
                // the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio218189_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again straight away; the expanded case skips this
                    // because the expand request already asks for saving after expanding.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Restore playing state after playlist replacement
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio218189_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must hold a PlaylistStatus name; an unknown name makes valueOf throw. Only
                    // an expansion error needs the spinner stopped.
                    status = PlaylistStatus.valueOf(statusName);
                    PlaylistStatus errorState = status;
                    switch (errorState) {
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * update the buttons, the blinking and the labels; position and text updates refresh the
     * labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The STATE extra has to name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, shows pause, stops blinking and resets the
                    // position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            String displayName = audioService.getNowPlayingText();
                            setTrackTitle(displayName);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String emptyTitle = "";
                            setTrackTitle(emptyTitle);
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The time label follows the position even when there is no seek bar.
                if (seekBar != null) {
                    int seekValue = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    String timeText = TimeFormatter.format(seekValue);
                    setCurrentTime(timeText);
                } else {
                    int seekValueFallback = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    String timeTextFallback = TimeFormatter.format(seekValueFallback);
                    setCurrentTime(timeTextFallback);
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String newTitle = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                String title = "";
                // An empty text shows no-track; a non-empty text is blanked while the service is
                // stopped and the current title is not the no-track text.
                if (newTitle != null && newTitle.length() != 0) {
                    title = newTitle;
                    if (audioService != null) {
                        boolean isStopped = audioService.getState() == AudioService.PlaybackState.Stopped;
                        boolean isNoTrack = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (isStopped && isNoTrack) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set by cacheServiceConnection; until then the download and delete actions fall back to
     * intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each tick flips the time label between visible and invisible, and does nothing while the
     * label is missing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reads the service position, shows it (a position of -1 shows "0:00") and reposts itself one
     * second later only while the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // A shared cache file is selected first and this screen's own cache file is then
            // merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio218189_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Scrolls to the position saved under "listIndex" by saveListState, or 0 when nothing has been
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when there is none) and, with a playlist, its playback
     * state name and current index; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == RecyclerView.NO_POSITION) {
                lastVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisible);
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
     * Acts only when the service plays this screen's playlist: it sets the title if the label
     * reference was dropped, shows the position, starts the one-second progress updates while
     * playing and sets the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String label = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setCurrentTime(label);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Hands a newly loaded playlist to the audio service, keeping its current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // Callers assign the field before calling, so this compares the service playlist
                // with the new one.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find where the player's current track lives in the new playlist.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state so the list rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist, and restores the saved
     * scroll. With both a playlist and a service it runs the pending autoplay: the launch index or
     * the first track starts only if the service is stopped, or is paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio218189));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldStart = audioService.isStopped();
            if (shouldStart || (audioService.isPaused() && !serviceHasPlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoStartPending) {
            boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldStart = audioService.isStopped();
            if (shouldStart || (audioService.isPaused() && !serviceHasPlaylist)) {
                playTrackAt(0);
            }
        }
        // Reached only when both playlist and service exist, so an auto-start without a service
        // waits for onServiceConnected.
        autoStartPending = false;
    }

    /**
     * A private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved name must match a RepeatMode constant; with none saved the default is OFF.
     */
    private Playlist.RepeatMode getRepeatDefault() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the local playlist, stores it as the default and shows
     * the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order of precedence: saved preference, the local playlist's mode, the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Sets the mode on both the local playlist and the service's playlist (possibly the same
     * object), stores it and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent; the file
     * name matches the one used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.action.SAVE", null, this, Radio218189_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218189_playlist.json");
        Radio218189_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With the menu entry present its action view is expanded; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stores a base playlist with path, source, modes and owner but no tracks, then sends EXPAND
     * with the resource ids of the track arrays and the file name, asking for a save afterwards.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev288282.app335976.Radio218189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio218189_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio218189/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio218189_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218189_track_files);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218189_track_titles);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218189_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218189_track_types);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218189_playlist.json");
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Collapses the spinner if shown and cancels any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
