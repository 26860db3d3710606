/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService handling downloads and cache state. On create, the playlist is either built at
 * once from array resources or requested from Radio55963_PlaylistManager, which answers through
 * local broadcasts that install the playlist, hand it to the audio service and redraw the list.
 * onStart binds the audio service and registers the receivers, and onStop undoes both and saves
 * the playlist, so every listener lives only between those two calls. Ringtone, notification and
 * alarm requests pass through a write-settings step and a storage-permission step, with the
 * request code and track index carried in two pending fields. Track details use two numbered
 * dialogs: dialog 3 shows progress while a background task fetches data, then dialog 2 shows the
 * result.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * taps and row context menus. Most fields below are shared between lifecycle callbacks, the
 * service connections and the broadcast receivers, all of which run on the main thread. The
 * exception is CacheSyncTask, which reads playlist and service fields from a background thread.
 */
public class Radio55963 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean AUTOPLAY_ON_START = true;
    /**
     * Holds request code 1, 2 or 3 (ringtone, notification or alarm) while a write-settings or
     * storage-permission dialog is pending. The same number is used as the runtime permission
     * request code, so onRequestPermissionsResult can map it back to a ringtone type. -1 means
     * nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting for the pending permission, paired with
     * pendingPermissionCode. Every deny, cancel and completion path resets both fields to -1
     * together, and onActivityResult continues only when both are set.
     */
    private int pendingPermissionTrack = -1;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even while titleView is null and saved under
     * "StatusText" across recreation. Stop handling compares it with the no-track message, so that
     * this message survives a stop while any other title is cleared.
     */
    private String statusText;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private AudioService audioService;
    private ImageButton stopButton;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode, so this initial STREAM value
     * only lasts until the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistWrapper;
    protected RecyclerView recyclerView;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. Replaced by
     * applyToolbarColor, first from onCreate with -1 and later from onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
     * reads it to choose between binding again and just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind twice while a connection is
     * still pending. onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context-menu entries and their handling in
     * onContextItemSelected, so an action can only run when its entry would have been offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources allow expansion, as reported by Playlist.isExpandable.
     * onCreate uses it to choose an asynchronous load over a synchronous build. onRestart and
     * onStop use it to decide whether to reload or save the playlist file. It is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Phase flag for timeBlinker, flipped on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created on the activity's main thread. It is used to defer dialog removal and display until
     * the current dialog callback has returned.
     */
    final private Handler handler = new Handler();
    /**
     * -1 means the theme is not resolved yet. onCreate fills it from AppTheme.getThemeId, and the
     * share actions pass it to AppTheme.getAppName.
     */
    int toolbarTheme = -1;
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * File name for the shuffle and repeat preferences. This store is separate from
     * getPreferences, which holds the list scroll position.
     */
    protected static final String PREFS_NAME = "com.mivorio.dev288282.app335976.AudioActivity";
    /**
     * Stores a ShuffleMode name. getShuffleMode reads it back with valueOf, so renaming an enum
     * constant makes a stored value throw IllegalArgumentException.
     */
    protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stores a RepeatMode name, read back with valueOf by getRepeatMode under the same renaming
     * constraint.
     */
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action view, present only while the options menu keeps the refresh item. The menu
     * item is expanded to show loading progress and collapsed to hide it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be visible. The dialog's OK and cancel
     * handlers clear it. It is saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Display rotation captured at creation time.
     */
    private int displayRotation = -1;
    private CacheSyncTask syncTask;
    /**
     * Scroll offset of the track info description. It is saved only while the dialog shows,
     * restored into the dialog after layout, and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    private boolean cacheServiceBound;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
     * -1 means none. It is consumed by refreshPlaylistView or onServiceConnected, whichever runs
     * with a service available.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 when no explicit autoPlayTrack is given. onCreate sets it to false,
     * and the code that consumes it clears it.
     */
    private boolean autoPlayPending;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set when a configuration change retains the instance, and cleared in onPause.
     */
    private boolean stateRetained;

    /**
     * These six strings feed the track info dialog. showTrackInfo fills them, onPrepareDialog
     * displays them, and they round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one track as "title (album, year, artist)", adding the URI for
     * remote tracks. Parts that are null or empty are skipped. For example, title "Song", album
     * "Live", empty year and artist "Band" give "Song (Live, Band)". A remote track then gains a
     * space and its URI. A track without a title falls back to its URI alone. A null track yields
     * the listening_to text with an empty argument.
     */
    private String describeTrack(AudioItem track) {
        String trackInfo = "";
        if (track == null) {
            return getString(R.string.listening_to, trackInfo);
        }
        String trackTitle = track.title;
        if (trackTitle != null && trackTitle.length() > 0) {
            String album = track.album;
            // Despite the local name, this holds the track's year, which is why the year sits
            // between album and artist.
            String albumArtist = track.year;
            String artist = track.artist;
            boolean validAlbum = album != null && album.length() > 0;
            boolean validAlbumArtist = albumArtist != null && albumArtist.length() > 0;
            boolean validArtist = artist != null && artist.length() > 0;
            // Non-empty parts join with ", " in the order album, year, artist.
            if (validAlbum || validAlbumArtist || validArtist) {
                trackTitle += " (";
                if (validAlbum) {
                    trackTitle += album;
                    if (validAlbumArtist) {
                        trackTitle += ", " + albumArtist;
                    }
                    if (validArtist) {
                        trackTitle += ", " + artist;
                    }
                } else if (validAlbumArtist) {
                    trackTitle += albumArtist;
                    if (validArtist) {
                        trackTitle += ", " + artist;
                    }
                } else if (validArtist) {
                    trackTitle += artist;
                }
                trackTitle += ")";
            }
            // Remote tracks always carry their address, so the shared text points to something the
            // recipient can open.
            if (track.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += track.uri;
            }
            trackInfo = trackTitle;
        } else {
            String uriString = track.uri;
            if (uriString != null && uriString.length() > 0) {
                trackInfo = track.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is true. From API 23
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True only when shared external storage is mounted read-write. setRingtone and CacheSyncTask
     * both require it before touching files.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reports a phone radio, and also returns true when the TelephonyManager is unavailable. A
     * device whose phone type is PHONE_TYPE_NONE (for example, a Wi-Fi-only tablet) gets false,
     * which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * First step of a ringtone-type request when the app cannot write system settings. It records
     * the pending code and index, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult checks the grant again and continues
     * with requestRingtoneWithPermission. Cancel, back or dismiss clear the pending pair.
     */
    private void requestWriteSettings(int code, int index) {
        pendingPermissionCode = code;
        pendingPermissionTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second step of a ringtone-type request: make sure the storage permission is held, then call
     * setRingtone. Without the permission, it shows a rationale dialog when the system suggests
     * one, or requests the permission directly. In both cases it returns with the pending pair
     * still set, because onRequestPermissionsResult needs them. With the permission held, code 1,
     * 2 or 3 picks the ringtone type, and the pair is cleared.
     */
    private void requestRingtoneWithPermission(int code, int index) {
        pendingPermissionCode = code;
        pendingPermissionTrack = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because the click
                                // arrives later. The field still holds the same code unless
                                // another request replaced it in between.
                                ActivityCompat.requestPermissions(Radio55963.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                return;
            } else {
                // The code doubles as the permission request code, so the result callback can tell
                // ringtone, notification and alarm requests apart.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
                return;
            }
        }
        // A code other than 1, 2 or 3 sets nothing, but still clears the pending pair below.
        switch (code) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument. Back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queuing behind
     * it. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private void applyToolbarColor(int swatchColor) {
        int theme;
        if (swatchColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = swatchColor;
        }
        accentColor = textColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces every color with textColor.
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, persists its name with a
     * synchronous commit, and shows the confirmation toast. The persisted value is what later
     * loads reapply through getRepeatMode. A null or empty message persists silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setRepeatMode, this writes the mode onto the playlist objects directly: first the
     * activity's playlist, then the one held by the audio service. When both are the same
     * instance, it is set twice with the same value. The name is committed to preferences so that
     * later loads and reloads use it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // This local variable shadows the field from here to the end of the method, so the writes
        // below reach the service's playlist, not the activity's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when playback is running and the service is playing this
     * activity's playlist. Otherwise play is offered, even if the service is playing some other
     * playlist. Buttons are looked up lazily because onCreate may have run before the controls
     * stub was inflated.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Looks up the time view lazily. A missing view makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Stores the text first, so statusText stays correct even when no title view exists yet. The
     * saved state and the stop handling depend on it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when the service is playing
     * this playlist. The title is re-read only when titleView is null, which playTrack and onStop
     * arrange on purpose. A position of -1 shows as "0:00". While playing, it schedules
     * progressUpdater one second later. With no timeView, no ticker starts.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newPos = audioService.getPosition();
                if (newPos != -1) {
                    setTimeText(TimeFormatter.format(newPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Scrolls the list to the index saved by saveListPosition, defaulting to the top (0) when
     * nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Remembers the first fully visible row. Index 0 is used when no row is fully visible
     * (RecyclerView.NO_POSITION). The playlist's playback state name and current index are written
     * next to it in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Marks the request first, so it is kept when the menu does not exist yet. If refreshMenuItem
     * already exists, the mark is cleared and the action view is expanded at once.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh action and drops any request queued for onCreateOptionsMenu, so a
     * finished load does not reappear as progress later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Writes the playlist to "Radio55963_playlist.json" through the manager service. The playlist
     * travels through the manager's static setCurrentPlaylist rather than in the intent, and it is
     * set before startService. The result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.action.SAVE", null, this, Radio55963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55963_playlist.json");
        Radio55963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Validates in order: storage mounted, playlist present, index valid, track not a live stream,
     * and, for the ringtone type only, a phone radio present. Each failure shows a long toast that
     * names the sound type. On success, the item, playlist folder and type go to
     * SetRingtoneService. That service's results arrive as RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException. The callers in this class only pass those three types.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Moves the playlist cursor, then starts the service's play action for that index with
     * autoplay turned off. The item is fetched through the list adapter: if the adapter is missing
     * or returns null, nothing plays, but the cursor has already moved. Without a service, only
     * the cursor changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes the next updatePlaybackState look it up again and
            // refresh the title from the service.
            titleView = null;
            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected refreshes the UI. If it is bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Rebuilds the playlist from the track array resources through the manager's EXPAND action. An
     * empty playlist shell carrying the path, the current shuffle mode, repeat OFF and this class
     * name is placed in the manager first. The intent carries the four resource array ids, the
     * file name, and a flag to save after expanding. Refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio55963_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55963/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio55963_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55963_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55963_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55963_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55963_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55963_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only once and afterwards only
     * swapping its data, then restores the scroll position. If a service is available, pending
     * autoplay runs only when the service is stopped, or paused on a different playlist. For
     * example, with autoPlayTrack 2 and the service paused on this same playlist, nothing plays,
     * yet the request is still used up. With no service, the request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55963));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean audioServicePlays = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlays)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean audioServicePlays = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlays)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Prefers the persisted shuffle mode, then the local playlist's mode, then the service's mode,
     * and finally SEQUENTIAL. A stored name that is no longer an enum constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getSettingsPrefs().getString(PREF_PLAYLIST_MODE, null);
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
     * Uses the persisted repeat mode, or OFF when none has been saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getSettingsPrefs().getString(PREF_REPEAT_MODE, null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds. The answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which falls
     * back to reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.action.LOAD", null, this, Radio55963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55963_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // The index is remapped only when the service holds a different list instance
                // from the new one. If it is not even the same playlist, the method returns early
                // and the service keeps its own list.
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the old index when it still points at the item the service is playing.
                    // Otherwise it searches the new list for the service's current item, first by
                    // item and then by URI. For example, if the service plays the item at old
                    // index 4 and the new list holds it at 6, the new cursor becomes 6. When
                    // nothing matches, the index is -1 and the cursor is left alone.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so rows drawn from the new playlist show
                // the same playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file with that name
     * exists in the cache directory.
     */
    boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String eventDescription = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55963");
    }

    /**
     * Bound in onStart and in playTrack. The binder exposes the service through serviceRef. On
     * connection, the UI is synced and a paused time display is made to blink. The playlist is
     * then handed over or adopted, and pending autoplay runs. serviceBinding is left set here and
     * is cleared in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;

            updatePlaybackState();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // If the service holds no playlist, or an empty one, it receives this one. If it holds
            // the same playlist, the activity adopts the service's instance, and so its current
            // index and state, and gives it to the adapter. A different playlist in the service is
            // left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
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
                    // Unlike refreshPlaylistView, this path does not check whether the service is
                    // stopped or paused before starting the requested track.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. The audioService reference stays until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * When connected, it selects "audio_cache.dat" and then merges "Radio55963_cache.dat", in that
     * order. A disconnect clears the bound flag and playlistWrapper but keeps the
     * audioCacheService reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55963_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistWrapper = null;
        }
    };

    /**
     * Handles the audio service's local broadcasts, registered in onStart. Every broadcast is
     * ignored unless the service is playing this playlist, so playback of another screen's
     * playlist cannot disturb this UI. STATE_CHANGED parses its STATE extra with valueOf, so a
     * missing or unknown value throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button early, stops any blinking with the time
                    // left visible, and resets progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is only looked up here. Until the first stop after each
                        // start, position updates move only the time text.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // keep the "no track" message, clear any other title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackState also restarts the one-second progress ticker while
                        // playing.
                        updatePlaybackState();
                        updatePlayButtons(true);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused makes the time blink until a Preparing, Stopped or Playing
                        // broadcast stops it.
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each one can show its new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    final int newPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                } else {
                    final int newPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // show a generic "no track" message
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // while stopped, clear the text unless the "no track" message is shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                // After the adjustments above, the text goes through setTrackTitle, so statusText
                // records exactly what is shown.
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
                // Track Changed
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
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
        }
    }

    /**
     * Handles the playlist manager's broadcasts, registered in onStart. LOADED and EXPANDED
     * install the manager's current playlist, reapply the saved repeat and shuffle modes, sync the
     * service, and redraw the list. NOT_LOADED falls back to expanding from resources. ERROR only
     * matters for a failed expansion, which hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist. It is true when the service has no playlist or is playing the old one.
                // For example, if the service plays the old copy of this playlist, the freshly
                // loaded copy is handed over below.
                boolean servicePlaylistActive = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlaylistActive = true;
                    }
                }
                Playlist.RepeatMode mode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio55963_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Repeat is taken from getRepeatMode and shuffle from getShuffleMode, overriding
                    // whatever the loaded file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the playlist back so the file carries the modes just applied.
                    savePlaylist();
                    if (servicePlaylistActive) {
                        // audioService is non-null here, since servicePlaylistActive can only be
                        // true when a service was present.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected saved file leads to a full expansion from the track
                // resources, which shows refresh progress.
                reloadPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistActive = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlaylistActive = true;
                    }
                }

                Playlist.RepeatMode mode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio55963_PlaylistManager.getCurrentPlaylist();
                // This follows the LOADED branch, except that the expansion saved its own result
                // (SAVE_AFTER_EXPANDING), so no save is issued. Refresh progress is hidden even
                // when no playlist came back.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved
            } else if ("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. resultCode is not consulted: the grant
        // is read back with canWriteSettings, and on success the request continues to the
        // storage-permission step with the saved pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission granted
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    requestRingtoneWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                // permission denied
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the same codes requestRingtoneWithPermission used, and each maps back
        // to its ringtone type. An empty grantResults array, as from an interrupted request,
        // counts as denied. The pending pair is cleared afterwards whatever the outcome, including
        // for codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist by isSamePlaylist. The receivers, the buttons and the progress UI all gate on
     * this.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null) {
            if (playlist != null) {
                active = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return active;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55963_activity_title);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, with player type 3 and a logged Play event.
                // Nothing happens before the service is bound.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    String eventName = getEventName();
                    String eventDescription = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio55963");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, previous and next go through it, and
                // isPlaylistActive guarantees a non-null service. Otherwise only the local cursor
                // moves and the list redraws, with no playback started.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads getShuffleMode, which prefers the persisted value, so it flips
                // whatever mode was last saved.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // toggle repeat mode
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        // set repeat to one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // set repeat to all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // set repeat to none
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }
        AudioItem track = playlist.getItem(itemId);
        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logPlay = false;
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Info only records the item and shows dialog 3. onPrepareDialog sees
                        // pendingTrackItem and starts the matching fetch.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings check comes first, because requestWriteSettings hands
                    // over to requestRingtoneWithPermission once the grant arrives.
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String description = describeTrack(track);
                            // The fallback names the app when the description is empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras would otherwise match an existing one and
                        // reuse its extras. The play intent also embeds a load intent for this
                        // playlist file.
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55963_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio55963_PlaylistManager.createLoadIntent(this, "Radio55963_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly. Otherwise, a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Download only: the same guard as above, without autoplay.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logPlay = true;
                break;
            case 16:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing, so pausing an unrelated row never interrupts playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // If the row is the current track, playback stops and, when the cache is
                    // bound, its cache state resets to NONE. For any other row, only the cache
                    // state is reset, which needs the cache service. The list redraws only if
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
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
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Delete goes through the bound cache service, or through a DELETE intent
                        // when it is not bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logPlay) {
            String eventName = getEventName();
            String eventDescription = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio55963");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio55963_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of overriding it with the stub's.
            stub.setInflatedId(View.NO_ID);
            boolean incomplete = false;
            if (stub.inflate() == null) {
                incomplete = true;
            }
            if (incomplete) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        if (save != null) {
            showingTrackInfo = save.getBoolean("ShowingTrackInfo");

            lastBadHtml = save.getString("LastBad7Html");

            // A saved pending item means a track info fetch was running. onPrepareDialog for
            // dialog 3 starts it again.
            pendingTrackItem = save.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = save.getString("TrackInfoTitle");
            trackInfoAlbum = save.getString("TrackInfoAlbum");
            trackInfoArtist = save.getString("TrackInfoArtist");
            trackInfoYear = save.getString("TrackInfoYear");
            trackInfoShoutcast = save.getString("TrackInfoShoutcast");
            trackInfoDescription = save.getString("TrackInfoDescription");
            trackInfoScrollY = save.getInt("TrackInfoScrollY", 0);

            statusText = save.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = save.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = save.getBoolean("NeedRefreshAction");
            playlistExpandable = save.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on first creation, so a rotation does not replay the track.
        if (intent != null && save == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, its result will arrive as a broadcast, and starting
        // another load is skipped.
        boolean loadFromIntent = !Radio55963_PlaylistManager.isLoading(this);
        if (loadFromIntent) {
            // check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55963_track_types, R.array.Radio55963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // if we are not showing a dialog (or about to do so) reload playlist if it's expired, otherwise use saved one
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // create sync playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55963/radio_playlist_16";
                expander = expander.addTracks(this, R.array.Radio55963_track_files, R.array.Radio55963_track_titles, R.array.Radio55963_track_descriptions, R.array.Radio55963_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The synchronous route builds the playlist from resources now. The service is
                // usually not bound yet, so refreshPlaylistView leaves autoPlayTrack for
                // onServiceConnected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (save == null) {
                // On a fresh creation that joins an ongoing load, expandability is computed here
                // because no bundle supplied it.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio55963_track_types, R.array.Radio55963_track_files);
            }
            if (Radio55963_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColor(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                reloadPlaylist();
                String eventName = getEventName();
                String eventDescription = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio55963");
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
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.share:
                String description = "";
                // When the service has a track, even one from another playlist, sharing uses its
                // now-playing text, unless that is the no-track message, plus the URI of a remote
                // track. Otherwise it describes the playlist's current item. As a last resort it
                // names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    description = describeTrack(track);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // do actual work in onPrepareDialog()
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // kill the background task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so that the scroll runs after the dialog lays out the
                                    // new text. Scrolling earlier would be clamped to the old
                                    // content height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
                break;
            case 3:
                // With nothing to fetch, the progress dialog removes itself on the next message
                // loop pass, because removing it inside this callback is not safe.
                if (pendingTrackItem == null) {
                    // remove the dialog outside of this call
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (pendingTrackItem.type.isLiveStream()) {
                    String trackUriString = pendingTrackItem.uri;
                    // A URI equal to lastBadHtml skips the network fetch and shows the item with
                    // empty metadata.
                    if (isNewHtml(trackUriString)) {
                        final AudioItem pendingTrack = pendingTrackItem;
                        pendingTrackItem = pendingTrack;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata info) {
                                showTrackInfo(pendingTrack, info);
                            }
                        };
                        StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { trackUriString });
                    } else {
                        showTrackInfo(pendingTrackItem, StreamMetadata.empty());
                    }
                } else {
                    final AudioItem pendingTrack = pendingTrackItem;
                    pendingTrackItem = pendingTrack;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            // A file has no stream figures to show, only its tags.
                            showTrackInfo(pendingTrack, StreamMetadata.empty(), album, artist, year);
                        }
                    };
                    // let's try to get the mp3 meta data
                    if (pendingTrack.isAsset()) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = trackInfoTask;
                        try {
                            String imageURL = pendingTrack.uri;
                            // Asset tracks live under the playlist folder when one is set. For
                            // example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                imageURL = playlist.folder + '/' + imageURL;
                            }
                            trackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(imageURL) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingTrack, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask trackInfoTask = new LocalInfoTask(listener);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { pendingTrack.uri });
                    }
                }
                break;
        }

    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Used when only stream metadata, or none, is available, so the album, artist and year
        // sections stay hidden.
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * Clears the task and the pending item at once, so a later onPrepareDialog does not start
     * another fetch. The dialog swap itself runs on the handler's thread. For example, title
     * "Station" with song "Tune" gives "Station", two line separators, then "Tune". A file's tags
     * give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String trackInfo = "";
                    // Compared by identity with StreamMetadata.empty(). Empty metadata leaves the
                    // stream status block blank.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineFeed = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineFeed + lineFeed + metadata.getSongTitle() : item.title;
                        // Any status other than 0 reads as online.
                        trackInfo = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineFeed +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String uriString) {
        boolean result = (uriString != null) ? !uriString.equals(lastBadHtml) : false;
        return result;
    }

    /**
     * Volatile because it may be read across threads. It round-trips through the instance state
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched. Non-null means dialog 3 should start or continue a fetch.
     * It is saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task. It is cancelled on dialog cancel and in onDestroy, and cleared once
     * results are shown.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio55963_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        stateRetained = false;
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
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio55963_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        progressBar = null;

        hideRefreshAction();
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout rl = (LinearLayout) findViewById(R.id.music_controls);
            if (rl != null) {
                rl.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(fallbackColor);
    }

    /**
     * Reconciles each playlist row's cache state with the files on disk and with what the service
     * is playing, on a background thread. Its activity field must be set before execute, since
     * doInBackground dereferences it straight away. The result is true when any state changed, and
     * onPostExecute then redraws the list on the main thread.
     */
    class CacheSyncTask extends AsyncTask {
        Radio55963 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = isExternalStorageReady();
                boolean downloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean audioServicePlays = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), so no row is marked as the playing track.
                    AudioItem audioServiceTrack = (audioServicePlays) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled each time, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        String playlistUriString = null;
                        if (playlistItem != null) {
                            playlistUriString = playlistItem.uri;
                            boolean playlistTrackPlays = playlistItem.isSameAs(audioServiceTrack);

                            if (activity.audioCacheService.hasItem(playlistUriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUriString);
                                if (cacheItem.cached) {
                                    // check if cache file has been deleted externally
                                    // if so, clear cache state
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setOnDevice(playlistUriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked on device when its file
                                    // exists, and is reset to NONE otherwise. Either way, the row
                                    // has changed.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setOnDevice(playlistUriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads start only with a network connection, and only
                                // for downloadable tracks that are not live streams.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean allowDownload = playlistItem.isDownloadable() && !playlistItem.type.isLiveStream();

                                    if (allowDownload) {
                                        activity.audioCacheService.startDownload(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track becomes STOPPED.
                                    if (!audioServicePlays || !playlistTrackPlays) {
                                        activity.audioCacheService.setStatus(playlistUriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service,
                            // even when the cache holds no entry for it yet.
                            if (audioServicePlays && playlistTrackPlays) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistUriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUriString, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistUriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // get cache state from file system only
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        String playlistUriString = null;
                        if (playlistItem != null) {
                            playlistUriString = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(playlistUriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUriString);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        // File exists
                                    } else {
                                        activity.audioCacheService.setOnDevice(playlistUriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        // set the cache state to indicate that we can play from cache
                                        activity.audioCacheService.setOnDevice(playlistUriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each tick flips the time view between visible and invisible, starting with invisible while
     * timeVisible is false. The blinker can stop in either phase, so callers that stop it also
     * force the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (timeVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes position and time each second, and reschedules itself only while the service is
     * playing, so it stops on its own after a pause or stop. A position of -1 shows "0:00" and
     * passes -1 to the seek bar, whose setProgress clamps the value to its range.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int newPos = audioService.getPosition();
                    if (newPos != -1) {
                        progressBar.setProgress(newPos);
                        setTimeText(TimeFormatter.format(newPos));
                    } else {
                        progressBar.setProgress(newPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int newPos = audioService.getPosition();
                    if (newPos != -1) {
                        setTimeText(TimeFormatter.format(newPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
