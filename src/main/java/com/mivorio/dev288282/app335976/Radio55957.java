/*
 * Runs a radio track list: a Playlist shown in a RecyclerView and played by a bound AudioService,
 * whose state, position and now-playing text come back as local broadcasts. Expandable playlists
 * are loaded, expanded and saved by the Radio55957_PlaylistManager service and return through
 * PlaylistManagerReceiver, which installs them and passes them to the audio service; other
 * playlists are built in onCreate from array resources. Context menu actions show track or stream
 * info, set a track as a ringtone, notification or alarm sound after permission steps, share text
 * and drive the audio cache. onStart binds the service and registers the receivers; onStop
 * reverses both and saves the playlist.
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

/**
 * Implements the click listener for the transport buttons and the adapter's row click and context
 * menu callbacks, so the adapter created in refreshList reports back to this activity. The item id
 * of each context menu entry added here is the row position, which onContextItemSelected uses as
 * the track index.
 */
public class Radio55957 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar swatch color, stored only when onToolbarSwatchReady gets a value other than -1, and
     * painted as the background of the music controls bar.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and the Stopped and now-playing handlers compare it with the no_track string
     * before blanking the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection.onServiceConnected and set back to null in
     * onDestroy; callers check it for null because it stays unset until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the download and delete actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so all of them receive only in-process broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it; both skip that work while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, onPrepareDialog scrolls back to it, and each new lookup
     * resets it to 0 so fresh info opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog's sections. onPrepareDialog hides a section's heading, line
     * and text when its string is null or empty, which is how stream info hides artist, album and
     * year. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Track whose info is being fetched. Context menu group 6 sets it before showing progress
     * dialog 3, onPrepareDialog(3) starts the lookup from it, and showTrackInfo or a cancelled
     * lookup clears it. It is saved as "GettingTrackInfo" so a recreated activity can restart the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status page could not be read; handleStreamInfoFailure stores
     * the item's uri here. isNewFailure compares against it, so the same stream is not queried
     * again and its info opens with empty metadata. Volatile, so a write from any thread is
     * visible to the others; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;


    /**
     * -1 until onCreate asks AppTheme; used to fetch the app name for fallback share text.
     */
    int themeId = -1;
    /**
     * Context menu group of a pending sound change: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. It doubles as the permission request code, while setTrackAsSound receives 1, 2 or 4
     * for these, as getSoundTypeName expects. Cleared once the request ends either way.
     */
    private int pendingPermissionType = -1;
    /**
     * Row of the track waiting on that permission, or -1. onActivityResult continues only when
     * both this and the type are set.
     */
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for controls and text; applyColors overwrites it, and this starting value remains when
     * neither a swatch nor the toolbar theme attribute supplies one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
     * connection is still on its way.
     */
    private boolean bindPending = false;

    /**
     * Feature switches for the context menu: only enabled entries are added and handled. Ringtone,
     * notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Pins the share item to the action bar; when false, onCreateOptionsMenu removes the item.
     */
    private boolean shareInActionBar = true;

    /**
     * Phase of blinkTimer's toggle; each tick shows the time view when true, hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; the info lookups use
     * it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once both the playlist and the service are ready, read from the "AutoPlayTrack"
     * extra only on a fresh start. refreshList or onServiceConnected consumes it and sets it back
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays need expanding. Then the playlist comes from
     * Radio55957_PlaylistManager, and onRestart and onStop reload or save it; otherwise onCreate
     * builds it directly. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to play row 0 once ready; onCreate resets it to false, and refreshList and
     * onServiceConnected clear it after acting.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null before the menu exists or when onCreateOptionsMenu removed it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshIndicator call made while refreshItem was null; onCreateOptionsMenu
     * replays it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
     * and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be up; its OK button and cancel clear it. Saved
     * so a recreated activity loads the playlist without an age limit and refills the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache trackInfoCache;
    /**
     * Views are found with findViewById when first needed; onStop clears titleView and seekBar so
     * they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds the share text for a track. Example: title "Song", year "1999", artist empty, album
     * "Best" and remote uri "u" give "Song (1999, Best) u" inside the listening_to string. With no
     * title the uri alone is used, and with neither the string gets an empty value.
     */
    private String getNowPlayingText(AudioItem item) {
        String value = "";
        if(item != null) {
            String trackName = item.title;
            if(trackName != null && trackName.length() > 0) {
                // title holds the item's year, which comes first inside the parentheses, before
                // artist and album.
                String title = item.year;
                String artist = item.artist;
                String album = item.album;

                boolean titleIsValidData = title != null && title.length() > 0;
                boolean artistIsValidData = artist != null && artist.length() > 0;
                boolean albumIsValidData = album != null && album.length() > 0;
                // Parentheses are added only when at least one of year, artist and album is
                // non-empty; the comma separators depend on which ones come before.
                if(titleIsValidData || artistIsValidData || albumIsValidData) {
                    trackName += " (";
                    if(titleIsValidData) {
                        trackName += title;
                        if(artistIsValidData)
                            trackName += ", " + artist;
                        if(albumIsValidData)
                            trackName += ", " + album;
                    } else if(artistIsValidData) {
                        trackName += artist;
                        if(albumIsValidData)
                            trackName += ", " + album;
                    } else if(albumIsValidData) {
                        trackName += album;
                    }
                    trackName += ")";
                }

                // Remote items also show their uri, after a space.
                if(item.isRemote()) {
                    if(trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
                value = trackName;
            } else if(item.uri != null && item.uri.length() > 0) {
                value = item.uri;
            }
        }
        String listeningTo = getString(R.string.listening_to, value);
        return listeningTo;
    }

    /**
     * Stores the type and row first, because the rationale dialog and onRequestPermissionsResult
     * finish the job later from these fields. Without storage write permission it asks for it,
     * showing a rationale first when Android says one is due; with it, the sound is set at once
     * and the pending state cleared.
     */
    private void requestSetSound(int pendingType, int position) {
        pendingPermissionType = pendingType;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult's cases 1 to 3 know which
                                        // sound kind to set.
                                        ActivityCompat.requestPermissions(Radio55957.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Cancel or any other button drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType
                );
            }
        } else {
            // Permission has already been granted
            switch(pendingType) {
                // Maps context menu groups to sound kinds: 1 and 2 pass through, and 3 (alarm)
                // becomes 4, the value getSoundTypeName and SetRingtoneService receive for alarms.
                case 1: {
                    setTrackAsSound(position, 1);
                    break;
                }
                case 2: {
                    setTrackAsSound(position, 2);
                    break;
                }
                case 3: {
                    setTrackAsSound(position, 4);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Radio55957_PlaylistManager to load the saved playlist file. The maximum age goes in the
     * MAX_AGE_MILLISECS extra; callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000, one day.
     * The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.action.LOAD", null, this, Radio55957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55957_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends any lookup, then on the main thread replaces the progress dialog with the info dialog.
     * For a stream with metadata, the title gets the current song after a blank line and the
     * shoutcast section lists status, listeners, peak, maximum and bitrate; otherwise only the
     * item's title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle = "";
                    String shoutcast = "";
                    // Metadata is compared by identity with the StreamMetadata.empty() instance,
                    // which the failure paths pass to show the title alone.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackTitle = item.title;
                        // Any non-zero status counts as online.
                        shoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so their sections are hidden; only file
                    // lookups fill them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Fresh info opens scrolled to the top; showDialog(2) leads to
                    // onPrepareDialog, which reads these fields.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * The mode is set on both this playlist and the service's, which may be different instances.
     * It is stored by enum name and committed at once. Menu callers pass the same
     * message as the indicator buttons, shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist audioPlaylist = null;
        if(audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if(audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its setRepeatMode. The value is
     * stored under "REPEAT_MODE" by enum name, and getRepeatMode applies it to each playlist
     * loaded or expanded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // Reconciliation runs only when the service holds a playlist that differs from
                // this activity's; if that playlist is not the same playlist as the new one
                // either, the service keeps what it has.
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Starts from the service's own index and, when that is -1 or no longer points
                    // at the item being played, searches the new playlist for the playing item by
                    // item and then by uri. Example: service index 3 points at item A while B
                    // plays, and B sits at 5 in the new playlist, so index 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if(nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                        } else
                            index = -1;
                    }
                    // An index that was not found leaves the new playlist's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state, so rows show the same
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist the new one is handed over as is, without copying state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed one. Example: after a failure
     * on "s", isNewFailure("s") is false and the stream is not queried again; null always gives
     * false.
     */
    private boolean isNewFailure(String html) {
        final boolean newFailure = html != null && !html.equals(lastBadHtml);
        return newFailure;
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button id, while back or
     * touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when showPause is true and the service holds this playlist;
     * in every other case play is visible and pause gone. The buttons are looked up lazily.
     */
    private void updatePlayControls(boolean showPause) {
        boolean playingPlaylist = showPause && isPlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Always shows the explanation first; OK opens the system screen for modifying settings for
     * this package with request code 50, and onActivityResult resumes from the stored type and
     * row. Declining or cancelling clears them.
     */
    private void requestWriteSettings(int pendingType, int position) {
        pendingPermissionType = pendingType;
        pendingTrackPosition = position;

            String message = getString(R.string.write_settings_permission_request);
            showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                    startActivityForResult(intent, 50);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                        }
                    }
            );
    }

    /**
     * Null or empty messages are ignored. The toast is made once with empty text and its text
     * replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none, so the text color of the toolbar theme attribute is used; if that
     * attribute is missing too, primaryColor keeps its previous value. secondaryColor starts equal
     * to primaryColor and is derived from it through ThemeUtils when the attribute resolves. The
     * play, pause and stop icons are tinted with SRC_IN and the title and time text recolored.
     */
    private void applyColors(int toolbarSwatchColor) {
        if(toolbarSwatchColor == -1) {
            int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(colorAttr != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, colorAttr)
                );
                primaryColor = toolbarSwatchColor;
            }

        } else {
            primaryColor = toolbarSwatchColor;
        }

        secondaryColor = primaryColor;

        int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        Context toolbarColorStyle;
        if(colorAttr != 0) {
            toolbarColorStyle = ThemeUtils.getThemedContext(this, colorAttr);
            int secondaryColor = ThemeUtils.getSecondaryColor(toolbarColorStyle, primaryColor);
            this.secondaryColor = secondaryColor;
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
     * It gates the ringtone menu entry and setTrackAsSound for ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage mounted, a playlist, an item at a valid row, not a live stream,
     * then phone service for ringtones, toasting the first failure. A passing track goes to
     * SetRingtoneService with the item, the playlist folder and the sound kind; results arrive as
     * SetRingtoneReceiver broadcasts.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String typeName;
        if(isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if(hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTimeText(String timeText) {
        if(timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(timeText);
        }

    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not start
     * the indicator.
     */
    private void stopRefreshIndicator() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Moves this playlist's cursor, then plays only when the adapter returns an item and the
     * service is known. The whole playlist goes to the service with auto-play off, followed by a
     * play action carrying the row.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is assigned in onCreate; this cast relies on the adapter being the
        // PlaylistAdapter set by refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if(audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes updateNowPlaying set the title again, since it only
                // writes the title while the view is unset.
                titleView = null;

                // When not bound, the play intent is also used to bind; onServiceConnected then
                // updates the screen.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateNowPlaying();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup so saved state keeps the title even when the
     * view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Accepts the sound kinds 1, 2 and 4 only; anything else, including menu group 3, throws
     * IllegalArgumentException, so callers must map groups first.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch(ringtoneType) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist description (path, automatic source, saved shuffle mode, repeat
     * off, owner class) through setCurrentPlaylist, then sends the EXPAND action with the ids of
     * the four track arrays and SAVE_AFTER_EXPANDING. The reply is PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING, and both stop the refresh indicator started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio55957_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio55957/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio55957_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55957_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55957_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55957_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55957_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55957_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Does nothing before onCreate sets recyclerView. The first call creates the adapter; later
     * ones swap in the current playlist.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55957));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the per-activity preferences written by
        // saveScrollPosition.
        restoreScrollPosition();

        // A requested track, or row 0 when playFirstPending, plays only if the service is stopped,
        // or paused on another playlist, so a paused session of this playlist is left alone.
        // Example: autoPlayTrack 2 with the service paused on this playlist plays nothing but
        // still resets autoPlayTrack to -1.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if(playFirstPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                playFirstPending = false;
            }
        }

    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; each accepted click is logged as a Play event.
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio55957");
        }
    }

    /**
     * Adds entries only for a valid row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row, which onContextItemSelected
     * reads back. Info is offered only when the row has an item, and ringtone also needs phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file that getPreferences uses for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode name wins; valueOf throws IllegalArgumentException on an unknown name. Without
     * one it falls back to this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if(savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Saved repeat mode by name, or OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the saved "listIndex", or the top when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index. It runs in onPause and before a manual refresh.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service holds the same playlist as this screen, whether or not audio is
     * playing at the moment.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
        return activityNames;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55957_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        boolean enabled = parentChecker.isReachable(this, "material");
        return enabled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The toolbar swatch colors the controls bar when it is not -1; the banner swatch goes to
     * applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int bannerSwatchColor) {
        if(toolbarSwatchColor != -1) {
            this.swatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        applyColors(bannerSwatchColor);
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the settings permission is now granted
     * and a sound change is pending, requestSetSound continues, which may still ask for storage
     * permission; otherwise the pending change is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       if(requestCode == 50) {
           if(canWriteSettings()) {
               if(pendingPermissionType != -1 && pendingTrackPosition != -1)
                 requestSetSound(pendingPermissionType, pendingTrackPosition);
           } else {
               pendingPermissionType = -1;
               pendingTrackPosition = -1;
           }
       }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime check, so writing settings is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current row, or row 0 without
            // a playlist, with player type 3.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio55957");
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.prev) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * The item id is the row and the group id the action. Groups 1 to 3 go through
     * requestWriteSettings first when settings cannot be written, and requestSetSound then handles
     * storage permission. Unknown groups go to super, and a handled item that starts playback is
     * logged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if(menuItemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Info lookup: the item is parked in pendingTrackInfoItem and progress dialog 3 shown;
        // onPrepareDialog(3) starts the matching background task.
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
                if(audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        int trackIndex = menuItemId;
        boolean trackPlay = false;
        AudioItem audioItem;
        switch (groupId) {
            case 1: {
                if(ringtoneEnabled) {
                    if(canWriteSettings())
                        requestSetSound(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                break;
            }
            case 2: {
                if(notificationEnabled) {
                    if(canWriteSettings())
                        requestSetSound(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                break;
            }
            case 3: {
                if(alarmEnabled) {
                    if(canWriteSettings())
                        requestSetSound(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                break;
            }
            // Share builds listening_to text for the row, with the app name as the fallback for
            // empty text.
            case 4: {
                if(shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }
            // Download then play: a PendingIntent for AudioService's PLAY action carries the row,
            // player type 3, playlist id, manager action prefix, title and a nested PendingIntent
            // that reloads the playlist file, and is handed to the cache service with the
            // download. Only downloadable items that are not live streams qualify.
            case 11: {
                if(playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; Android
                        // ignores extras when matching PendingIntents, so a reused code would
                        // return an earlier one with its old extras.
                        int requestId = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if(autoplayPlaylist != null)
                            autoplayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                    autoplayPlaylist.id);
                        autoplayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio55957_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
                        Intent playlistIntent = Radio55957_PlaylistManager.createLoadIntent(this, "Radio55957_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent autoplayPending = PendingIntent.getService(this, requestId, autoplayIntent, 0);
                        if(autoplayPending != null) {
                            // The bound service is called directly; without it the same request is
                            // sent as a DOWNLOAD intent to AudioCacheService.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayPending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayPending);
                                startService(cacheIntent);
                            }
                            trackPlay = true;
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only, with auto-play off, through the bound service or a DOWNLOAD intent.
            case 12: {
                if(playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else
                            cacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Cancelling works only while the cache service is bound.
            case 13: {
                if(playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both groups play the row through playTrack.
            case 14:
            case 15: {
                playTrack(trackIndex);
                trackPlay = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the service is playing this playlist and the track
                // is the current one.
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // The entry is reset to NONE through the cache service. When this playlist is playing
                // and the track is the current one, playback is also stopped first.
                boolean updatePlaylist = false;
                if(audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(cacheService != null)
                            cacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
                        updatePlaylist = true;
                    } else if(cacheService != null) {
                        cacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
                        updatePlaylist = true;
                    }
                    if(updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if(playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        if(cacheService == null) {
                            Intent uncacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            uncacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            startService(uncacheIntent);
                        } else
                            cacheService.delete(audioItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if(trackPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio55957");
        }
        return true;
    }

    /**
     * Sets up views, restores saved fields, then picks the playlist source. The controls stub is
     * inflated with radio_controls and the buttons wired. If Radio55957_PlaylistManager is already
     * loading or expanding, no new request is made and the indicator shows only while expanding.
     * Otherwise an expandable playlist is requested from the saved file, and a fixed one is built
     * from the track arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio55957_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id declared in radio_controls rather than take
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not resize the list itself, so it can skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1)
            themeId = AppTheme.getThemeId(this);

        // The local flag also turns true when a lookup was pending, so either case loads the
        // playlist with age 0 below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo |= pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads the auto-play row, so recreation does not play it again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is busy, refreshNeeded is worked out here only on a fresh start,
        // because recreation restores it from saved state.
        if(Radio55957_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio55957_track_types,
                        R.array.Radio55957_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio55957_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55957_track_types,
                    R.array.Radio55957_track_files);
            // Expandable: keep the refresh item and load the saved file, with no age limit when
            // info was on screen and one day otherwise.
            if(playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio55957/radio_playlist_4";
                builder = builder.addTracks(this, R.array.Radio55957_track_files, R.array.Radio55957_track_titles, R.array.Radio55957_track_descriptions, R.array.Radio55957_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));


        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies theme colors until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; both OK
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
     * it cancels a running lookup and removes the dialog so the next showDialog(3) builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Share is pinned to the action bar with its icon, or removed. Refresh stays only when
     * refreshNeeded, and a request recorded in progressWhenReady is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                showRefreshIndicator();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always reports that there is no current track. Refresh saves the scroll
     * position before expanding. The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if(itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if(itemId == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio55957");
            handled = true;
        } else if(itemId == R.id.repeat_mode_all) {
            if(playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                handled = true;
            }
        } else if(itemId == R.id.repeat_mode_off) {
            if(playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                handled = true;
            }
        } else if(itemId == R.id.repeat_mode_single) {
            if(playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                handled = true;
            }
        } else if(itemId == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem item_ = audioService.getCurrentItem();
                if (item_ != null && item_.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item_.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = getNowPlayingText(playlist.getCurrentItem());
            }
            if(text.length() == 0)
                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        } else if(itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            handled = false;
        } else if(itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            handled = false;
        } else if(itemId == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retained = false;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sections from the trackInfo fields; for
     * dialog 3 it starts the lookup for pendingTrackInfoItem, or removes the dialog when nothing
     * is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title string.
                    if(textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider line and text together, or hides all three.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null)
                            headerView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null)
                            headerView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null)
                            headerView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null)
                            headerView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if(lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the current pass has laid
                                // out the new text; ScrollView clamps scrollTo to the content
                                // height it has at the time.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(headerView != null)
                            headerView.setVisibility(View.GONE);
                        if(lineView != null)
                            lineView.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                if(pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams query the stream's status page only if the uri is not the last
                    // failed one; otherwise the info opens at once with empty metadata.
                    if(item.type.isLiveStream()) {
                        boolean newFailure = isNewFailure(item.uri);
                        if(newFailure) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata) {
                                    // The task gives null when the stream's status page can't be read.
                                    if(metadata != null)
                                        handleStreamInfo(metadata);
                                    else
                                        handleStreamInfoFailure(item.uri);
                                }

                                // Both handlers post to the main thread, and showTrackInfo posts
                                // again before touching dialogs.
                                public boolean handleStreamInfo(final StreamMetadata metadata) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, metadata);
                                        }
                                    });
                                    return true;
                                }

                                // Records the uri as failed so later requests for it skip the
                                // query.
                                public boolean handleStreamInfoFailure(String html) {
                                    lastBadHtml = html;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                    return true;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }
                    // Files: assets go through AssetInfoTask and other uris through LocalInfoTask,
                    // both reporting to the same listener.
                    pendingTrackInfoItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // An empty tag title falls back to the item's title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : (item != null ? item.title : "");
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    showingTrackInfo = true;
                                    trackInfoScrollY = 0;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? (folder + "/" + filename) : filename;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    // Nothing pending, as when dialog 3 is prepared again after its lookup ended,
                    // so the spinner is removed.
                    if(handler != null) {
                        handler.post(new Runnable() {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pending types from requestSetSound, and an empty result array means the
     * request was cancelled. Group 3 maps to sound kind 4. The pending fields are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Expandable playlists are refreshed on return: EXPANDED status expands again and SAVED
     * reloads the file with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio55957_PlaylistManager.readStatus(this);
            if(state == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(state == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog's scroll offset is taken from the live view
     * only while it shows, and the pending item is written only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds to AudioService with a START action and player type 3 unless bound or binding;
     * BIND_AUTO_CREATE creates the service if needed. Each receiver is registered only when its
     * field is null, which onStop restores, so a second onStart does not register twice.
     * updateNowPlaying does nothing until the service is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        if(!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);

        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters and nulls the receivers for the next onStart, and drops
     * cached views so they are found again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable){
            if(!Radio55957_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binding result handler. On connect it reconciles playlists: a non-empty same playlist in the
     * service replaces this one, so its cursor and state are kept; otherwise this playlist goes to
     * the service. Auto-play requests then run without the stopped-or-paused check that
     * refreshList applies.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // A paused session of this playlist resumes the blinking time display.
            if(audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if(playlist != null && playlist.size() != 0) {
                    if(Radio55957.this.playlist.isSamePlaylist(playlist)) {
                        Radio55957.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else {
                    audioService.setPlaylist(Radio55957.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if(playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old object.
            serviceBound = false;
        }
    };

    /**
     * Works only when the service holds this playlist. The title is written only when titleView is
     * unset, a position of -1 shows "0:00", and while playing progressUpdater is scheduled 1000 ms
     * later.
     */
    private void updateNowPlaying() {
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.hasTrack()) {
                if(titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String posStr;
                if (position != -1)
                    posStr = TimeFormatter.format(position);
                else
                    posStr = "0:00";
                setTimeText(posStr);
                if (audioService.isPlaying()) {
                    if(timeView != null)
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE action is sent; the
     * PLAYLIST_SAVED reply has no effect here.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.action.SAVE", null, this, Radio55957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55957_playlist.json");
        Radio55957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes seek bar and time, then reposts itself every 1000 ms while the service is playing,
     * so the chain ends on pause or stop. Without a seek bar it posts on timeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int position = audioService.getPosition();
                    String posStr;
                    if (position != -1)
                        posStr = TimeFormatter.format(position);
                    else
                        posStr = "0:00";
                    setTimeText(posStr);
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED maps the STATE
     * extra with PlaybackState.valueOf, updates controls, title and blinking, then redraws the
     * list so rows reflect the state; POSITION_CHANGED moves seek bar and time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylist())
                return;
            if("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String messageName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState message_ = AudioService.PlaybackState.valueOf(messageName);
                switch(message_) {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, resets it, and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing restarts progress updates through updateNowPlaying and shows the
                    // time steadily.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts blinking the time; the other states stop it and force the time
                    // visible.
                    case Paused:
                        updatePlayControls(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title is not already no_track, so a stopped player shows no stale name.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if(text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Each tick flips the time view's visibility; the AudioServiceReceiver handlers stop it and
     * make the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect it selects "audio_cache.dat" and then merges "Radio55957_cache.dat" into it, in
     * that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio55957_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoCache = null;
        }
    };

    /**
     * Playlist manager results. LOADED and EXPANDED install the manager's playlist with the saved
     * repeat and shuffle modes, reconcile it with the service and redraw; LOADED also saves it and
     * restarts blinking for a paused session. NOT_LOADED falls back to expanding from resources,
     * and EXPANDED and ERROR_EXPANDING stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist; a service without a playlist also counts.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A loaded playlist gets the repeat mode from getRepeatMode and the shuffle mode
                // from getShuffleMode. Saved per-playlist modes are not kept.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio55957_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio55957.this.playlist = playlist;
                    Radio55957.this.playlist.repeatMode = repeatMode;
                    Radio55957.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio55957.this.playlist);
                    refreshList();
                    savePlaylistToFile();

                    // When the service was on this playlist, or had none, it gets the new instance
                    // as well.
                    if(isSamePlaylist) {
                        audioService.setPlaylist(Radio55957.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if(audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the track arrays.
                expandPlaylist();
            } else if("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio55957_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio55957.this.playlist = playlist;
                    Radio55957.this.playlist.repeatMode = repeatMode;
                    Radio55957.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio55957.this.playlist);
                    refreshList();
                    if(isSamePlaylist) {
                        audioService.setPlaylist(Radio55957.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // STATUS must be the name of a PlaylistStatus constant. valueOf throws on any other
                    // value. Only ERROR_EXPANDING is acted on, by stopping the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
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
            String action = intent.getAction();
            if("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist row with the files on disk and the player, off
     * the main thread, and returns whether anything changed. activity must be assigned before
     * execute, since doInBackground dereferences it. onPostExecute redraws the list when changes
     * were made and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio55957 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needNotifyChange = false;
            // Work is done only with a playlist and a bound cache service; with an audio service
            // the rows are also matched against playback, without one only files are checked.
            if(activity.playlist != null && activity.cacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is AudioItem.empty(), so
                    // no row matches it.
                    AudioItem nowPlaying = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;
                    CacheItem item;
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Cancellation is checked once per row.
                        if (isCancelled())
                            break;
                        AudioItem cachedPlaylistItem = activity.playlist.getItem(index);
                        if (cachedPlaylistItem == null)
                            continue;
                        uri = cachedPlaylistItem.uri;
                        boolean isNowPlayingItem = cachedPlaylistItem.isSameAs(nowPlaying);
                        if (activity.cacheService.hasItem(uri)) {
                            item = activity.cacheService.getItem(uri);
                            // A cached item whose file fails the existence test loses its on-device
                            // flag.
                            if (item.cached) {
                                // A file exists only when storage is mounted, the name is
                                // non-empty and the file is found in the cache directory. Example:
                                // an empty fileName fails, so a cached item loses its on-device
                                // flag.
                                boolean exists = storageMounted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), item.fileName)).exists();
                                if (!exists) {
                                    activity.cacheService.setOnDevice(uri, false);
                                    needNotifyChange = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item is marked on device when its file passes the
                                // existence test, and is reset to NONE otherwise.
                                boolean exists = storageMounted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), item.fileName)).exists();
                                if (exists)
                                    activity.cacheService.setOnDevice(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                needNotifyChange = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued items restart downloading only when connected, and only if
                            // downloadable and not live.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (cachedPlaylistItem.isDownloadable() && !cachedPlaylistItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(cachedPlaylistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isNowPlayingItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needNotifyChange = true;
                            }
                        }

                        // The playing row is marked STREAMING or PLAYING by how the service plays
                        // it, or PAUSED when paused.
                        if (isPlayingPlaylist && isNowPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    needNotifyChange = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    needNotifyChange = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needNotifyChange = true;
                            }
                        }
                    }
                } else {
                    String uri;
                    CacheItem item;
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem cachedPlaylistItem = activity.playlist.getItem(index);
                        if (cachedPlaylistItem == null)
                            continue;
                        uri = cachedPlaylistItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            item = activity.cacheService.getItem(uri);
                            // Without an audio service, intact cached files are skipped and the
                            // rest get the same file checks as above.
                            if (item.cached) {
                                boolean exists = storageMounted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), item.fileName)).exists();
                                if (exists)
                                    continue;
                                activity.cacheService.setOnDevice(uri, false);
                                needNotifyChange = true;
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageMounted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), item.fileName)).exists();
                                if (exists)
                                    activity.cacheService.setOnDevice(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                needNotifyChange = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return needNotifyChange;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the Boolean change flag.
            Boolean needNotifyChange = (Boolean)result;
            if(!isCancelled() && needNotifyChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
