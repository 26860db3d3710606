/*
 * Shows a radio playlist, either built from resource arrays or loaded by
 * Radio55953_PlaylistManager, and controls playback by sending action intents to a bound
 * AudioService. Local broadcasts from that service, the ringtone service and the playlist manager
 * drive the title, elapsed time, play and pause buttons and the list. The receivers and the
 * service binding last from onStart to onStop. A loaded or expanded playlist comes back through
 * the manager's static current-playlist slot. Per-track context menus lead to track info (a
 * progress dialog, then an info dialog filled by background tasks), to sharing, and to setting a
 * sound after permission checks, while shuffle and repeat persist in shared preferences.
 */
package com.mivorio.dev288282.app335976;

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
import android.support.annotation.NonNull;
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
 * Serves as the click listener for its own control buttons and as the adapter's track-click and
 * context-menu callback. PlaylistAdapter receives this activity three times in its constructor and
 * calls back into onTrackClick and onCreateItemContextMenu.
 */
public class Radio55953 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids of the two managed dialogs. onCreateDialog builds each one, onPrepareDialog refreshes it
     * on every show, and removeDialog throws it away so the next showDialog builds it again.
     * DIALOG_PROGRESS starts the info fetch and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * -1 means not resolved yet. onCreate fills it once from AppTheme, and sharing passes it to
     * AppTheme.getAppName for the fallback message.
     */
    int themeAttrId = -1;
    /**
     * These two remember a set-as-sound request while a permission dialog or the system settings
     * screen is open. The first holds the sound type (1 ringtone, 2 notification, 3 alarm) and the
     * second the list position. -1 in both means nothing is pending, and every path that ends a
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * serviceBound turns true only in playlistConnection.onServiceConnected. bindRequested keeps
     * onStart and playTrack from binding again while a bind is already under way. onStop clears
     * both after unbinding, so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in playlistConnection. It is null before the connection and after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, download and delete requests are sent to
     * AudioCacheService as start intents, and cancel requests are skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate. It must exist before onStart registers the three receivers on it and
     * before onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    TrackInfoCache audioHelper;
    /**
     * The info task that is running now. Cancelling the progress dialog cancels it, and so does
     * onDestroy. Every result path sets it to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch returned null. hasNewHtml
     * compares against it, so that stream is not queried again. It is saved under the key
     * LastBad7Html and restored in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * These strings fill the sections of the info dialog. They live in fields so that
     * onPrepareDialog can apply them on each show and onSaveInstanceState can carry them across
     * recreation. An empty or null string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the description scroll view. It is saved while the dialog shows and
     * reapplied after layout. Each newly fetched track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it. onPrepareDialog fills views only while it is set, and onCreate treats a saved true
     * as recreating.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. onPrepareDialog for DIALOG_PROGRESS reads it to
     * choose a task, and a non-null saved copy makes onCreate treat the start as recreating.
     */
    AudioItem pendingItem;
    /**
     * The refresh item exists only once the options menu is built. refreshAnimating doubles as a
     * request: when the item is missing, startRefreshAnimation sets the flag so that
     * onCreateOptionsMenu starts the animation later. The flag is saved under
     * StartProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Decides whether the options menu keeps the refresh item. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that the manager must expand, rather than one
     * that onCreate builds directly. It also decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available. onCreate
     * sets it to false, and each path that acts on it clears it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private static boolean initialized = true;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshPlaylistView
     * or the service connection plays it, whichever first has both a playlist and a service, and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The three sound flags start false and both share flags start true. Each flag gates its own
     * context-menu entry or the share item of the options menu, and the handlers check the sound
     * flags again.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean contextMenuShareEnabled = true;
    private boolean shareEnabled = true;
    /**
     * The toolbar swatch's header color, painted as the background of the control strip.
     */
    private int accentColor;
    /**
     * Color given to the play, pause and stop icons and to both labels. applyToolbarColor replaces
     * it with the toolbar theme's text color or with the swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * The visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml, so a stream that failed
     * once is skipped until some other stream fails. Example: once lastBadHtml is "a",
     * hasNewHtml("a") returns false and hasNewHtml("b") returns true.
     */
    private boolean hasNewHtml(String badHtml) {
        if (badHtml == null) return false;
        if (badHtml.equals(lastBadHtml)) return false;
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // Toggles the elapsed time between visible and invisible while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The blinker does nothing until the time label has been looked up. After that, each
            // tick applies blinkVisible and then inverts it, so the label alternates between shown
            // and hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Built together with the activity on the main thread, so posted runnables run there.
     * showTrackInfo and onPrepareDialog use it to change dialogs from task callbacks and from
     * inside showDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Clears the pending task and item first, so a late cancel of the progress dialog finds
     * nothing to cancel. It then posts the switch of dialogs: remove the progress dialog, fill the
     * fields, reset the scroll and show the info dialog.
     */
    private void showTrackInfo(@NonNull final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the dialog, rather than dismissing it, means the next info request
                // builds a fresh progress dialog through onCreateDialog.
                removeDialog(DIALOG_PROGRESS);
                fillTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Null metadata, or the
     * object that StreamMetadata.empty() returns, gives only the item title and an empty shoutcast
     * section, which onPrepareDialog then hides.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, and then
            // the song. Example: item "Jazz" with song "Tune" gives "Jazz", a blank line, "Tune".
            // An empty song title leaves just "Jazz".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
            // A non-zero status shows as online. Each listener and bitrate figure gets its
            // own line.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are cleared on both paths, so those sections stay hidden for
        // streams and for failed asset reads.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * From API 23 (M) onward, writing system settings needs access that the user grants on a
     * system screen, and canWrite reports it. Below M, this check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the sound type and position, then asks the user. OK opens the system write-settings
     * screen with request code 50, and onActivityResult resumes from the stored values. Cancel or
     * the back key clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry
                        // instead of a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, 50);
                        break;
                    // NEGATIVE falls through to default, so Cancel and any other button both clear
                    // the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        //  Cancel
                    default:pendingRequestCode = -1;pendingPermissionCode = -1;break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //  back button cancelled it
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal with the back key, which calls no click listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it, the code either explains first
     * (when the system says a rationale should be shown) or asks directly. The sound type is
     * passed as the request code, so onRequestPermissionsResult knows which sound to set. With the
     * permission already granted, the sound is set at once.
     */
    private void startSetSound(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only after the user has denied the permission once. On
            // a first request, or after a permanent denial, the system request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read when OK is clicked. It still holds the type
                                // stored above unless another request has replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio55953.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //  Cancel
                            default:pendingRequestCode = -1;pendingPermissionCode = -1;break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //  back key cancelled it
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request code 1, 2 or 3 picks ringtone, notification or alarm. Any other value sets
            // nothing, but still clears the pending state below.
            switch (pendingRequestCode) {
                case 1:
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing the pending state here means that a later permission result or settings
            // result for the same request finds nothing to act on.
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Each failed check shows a long toast and returns: no mounted external storage, no playlist,
     * an invalid position, a live-stream track, or a ringtone request on a device without
     * telephony. Only after all checks pass does SetRingtoneService start with the item, the
     * playlist folder and the type. The receiver registered in onStart listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            //  The device or system must have no SD card or isn't mounted
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so a position from an old menu on a changed playlist gives
        // the error toast instead of a lookup.
        AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are refused for every sound type, and the toast names the type through
        // getRingtoneTypeName.
        if (selectedItem.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony. Notification and alarm sounds still go ahead on
        // devices without a phone.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The folder travels with the item so that the service can find the track's file relative
        // to the playlist.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Lower-cases the type name and appends _event, which gives radio_event.
     */
    private static String getEventCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts into the manager's static slot a playlist built with the path, the current shuffle
     * mode, repeat OFF and this class as owner, but without the tracks added. It then asks the
     * manager to expand that playlist from the four track arrays and save it to the JSON file. The
     * refresh animation runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status stops
     * it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio55953_PlaylistManager.class);
        // The shell must sit in the static slot before startService, because the manager expands
        // whatever playlist the slot holds.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55953/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio55953_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array resources are passed by id, and the manager reads files, titles,
        // descriptions and types from them in parallel.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55953_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55953_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55953_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55953_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55953_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the result to the same JSON file that
        // startPlaylistLoad reads.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist. maxAgeMillis travels as MAX_AGE_MILLISECS:
     * onCreate passes 0 when recreating, and 24 * 60 * 60 * 1000 = 86,400,000 (one day) otherwise.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands from
     * the resources on the latter.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.action.LOAD", null,
                this, Radio55953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55953_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The first call creates the adapter, and later calls only swap its playlist. It then restores
     * the saved scroll position. Once both a playlist and a service exist, it handles at most one
     * auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The adapter receives this activity as context, as track-click listener and as
        // context-menu listener, together with the radio row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55953));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after every swap, so an expand started from the refresh item
        // returns to the row that saveScrollPosition stored.
        restoreScrollPosition();

        // Without both a playlist and a service nothing is consumed, so the request waits for the
        // service connection, which checks the same fields.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. A track that is playing, or paused, in this same playlist is left
                // alone. Example: autoPlayTrack 3 while the service is paused on this playlist
                // only resets autoPlayTrack to -1.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            } else return;
            // Reached after either branch, so a request is dropped even when the checks chose not
            // to play. The early return above is taken only when neither request exists.
            autoPlayPending = false;
        }
    }

    /**
     * A private preferences file that holds PLAYLIST_MODE and REPEAT_MODE as enum names. Its name
     * is fixed, so every screen that uses the same name shares these settings.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks in this order: the saved PLAYLIST_MODE, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL. The saved value always wins once any shuffle toggle has stored one.
     */
    private @NonNull Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
        // name.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode != null) {
            return mode;
        }
        // Only reached when no mode has been saved yet.
        if (playlist != null) return playlist.shuffleMode;
        if (audioService != null) return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Only the saved preference counts. Without one the mode is OFF, whatever the current playlist
     * has, and a stored string that is not a RepeatMode name makes valueOf throw.
     */
    private @NonNull Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads listIndex from this activity's own preferences (getPreferences, keyed by class), which
     * saveScrollPosition writes, and defaults to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible. It also
     * stores the playback state name and current index when a playlist exists. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, which would not be a valid scroll target, so it becomes the top
            // row.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when a service is bound, this screen has a playlist, and isSamePlaylist matches it
     * to the service's playlist. Controls and broadcasts use this test to ignore playback of other
     * playlists.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Touches the controls only when this screen's playlist is the service's playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the view has not been looked up yet.
                    // playTrack and onStop set it to null to force a fresh title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and that shows as 0:00.
                    setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                    // Starts the one-second refresh loop only while playing. progressUpdater keeps
                    // reposting itself until playback stops.
                    if ((audioService.isPlaying()) && (currentTimeView != null)) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the seek bar and time label once a second while the service plays. A position of
     * -1 shows 0:00. It reposts itself on the seek bar, or on the time label when there is no seek
     * bar, and stops as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The seek bar's progress follows the service position directly, so the bar's
                    // maximum must be on the same scale as getPosition.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost happens only while playing, so pausing or stopping ends the
                        // loop after at most one more tick.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // Without a seek bar the same loop runs on the time label, and the label stays
                    // in step with the position.
                    if ((!audioService.isPlaying())) return;
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Keeps statusText in step with the label, so it can be saved across recreation and compared
     * against the no_track placeholder. The view is looked up lazily, because onStop and playTrack
     * clear the reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time label up lazily on first use. The blinker also depends on this field being
     * set before it does anything.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only PHONE_TYPE_NONE returns false. A missing TelephonyManager counts as telephony present.
     * False hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only, removed or shared storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            // Any other type throws IllegalArgumentException, so callers pass only the three
            // RingtoneManager constants.
            default:throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Puts the playlist in the manager's static slot, then asks the manager to write that slot to
     * the JSON file. The slot is set before startService, so the manager sees this playlist when
     * it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.action.SAVE", null,
                this, Radio55953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55953_playlist.json");
        Radio55953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the pause blink on the time label. It has no effect until the label has been looked
     * up.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the label visible, because the last tick may have left it hidden. Nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts both progress displays back to zero. The seek bar is looked up lazily because onStop
     * drops its reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Needs the cache service for its directory. A null or empty file name returns false without
     * touching the disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Plays the tapped row and logs a Play event under Radio.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventCategory();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55953");
    }

    /**
     * The group id encodes the action and the item id carries the list position, so
     * onContextItemSelected can recover both. Example: a long press on row 5 adds items with id 5
     * in group 6 (info), groups 1, 2 and 3 (sounds) when enabled, and group 4 (share).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists. The sound and share entries
                // depend only on a valid position and their flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextMenuShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55953_activity_title);
    }

    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @NonNull
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared checker, passing "material" as its key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Inflates audio_main. Its music_controls stub is swapped for the radio controls in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Rereads the play mode and binds AudioService once, guarded by the two bind flags. It
     * registers three local receivers, each only when onStop has cleared it, so repeated onStart
     * calls never register twice. It ends by refreshing the now-playing controls, which does
     * nothing until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        {
            streamType = PodcastPreferences.getPlayMode(this);
        }

        // bindRequested stops a second bind while the first is still connecting, and serviceBound
        // skips binding once the service is connected.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 travels with the START action. BIND_AUTO_CREATE creates the service if
            // it is not running.
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, position, now-playing text, track and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless this playlist is active.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls here so that a screen returning from the background shows the
        // current position at once, when the service is already bound.
        updateNowPlayingUi();
    }

    /**
     * -1 means the toolbar theme's text color. If that theme attribute does not resolve,
     * primaryColor keeps its previous value. secondaryColor is derived from the primary color
     * through the same theme.
     */
    private void applyToolbarColor(int color) {
        // The swatch passes -1 when it has no color, so both callers can share this method.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts as the primary color and is replaced only when the theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the color, so play, pause
        // and stop all take primaryColor.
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
     * A header color of -1 leaves the control strip background unchanged. The status bar color
     * goes to applyToolbarColor, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int screenHeaderColor, int statusBarColor) {
        // accentColor is stored before painting, so it reflects the last real swatch color.
        if (screenHeaderColor != -1) {
            accentColor = screenHeaderColor;
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(accentColor);
            }
        }
        // Runs even when the header color is -1, so the controls always get a tint.
        applyToolbarColor(statusBarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, and then either
     * builds the playlist directly or hands loading to the manager. The playlist can arrive later
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first onStart, which registers receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio55953_activity_title);

        // music_controls starts as a ViewStub in audio_main. The radio controls layout is swapped
        // in before inflating.
        @SuppressWarnings({"deprecation", "RedundantSuppression"}) ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The layout must be set before inflate, since inflate replaces the stub with this
            // layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of NO_ID keeps the id that radio_controls gives its root.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // With a fixed size, adapter changes do not make RecyclerView remeasure itself, which fits
        // a list that fills its parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. A recreated activity starts again at -1 and resolves it
        // again here.
        if (themeAttrId == -1) {
            themeAttrId = AppTheme.getThemeId(this);
        }

        // True when the saved state shows the info dialog open or an info fetch under way. It
        // forces a playlist load with maximum age 0 below.
        boolean recreating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // onPrepareDialog reads the restored pendingItem, so a fetch interrupted by recreation
            // can start again.
            recreating = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Any item saved under GettingTrackInfo also marks this start as recreating.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                recreating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also updates the label before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A saved true here makes onCreateOptionsMenu restart the refresh animation on the new
            // menu.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            // AutoPlayTrack is read only on a fresh start, so recreating the activity, for example
            // on rotation, does not play the track again.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }

        // Only an explicit AutoPlayTrack can start playback after creation. autoPlayPending stays
        // false here.
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, this screen starts the work itself.
        // While a load or expand is running, it only restores the flags on a fresh start and
        // resumes the animation for an expand, and the running job's broadcast then delivers the
        // playlist.
        if (!Radio55953_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55953_track_types, R.array.Radio55953_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to one day old (86,400,000 ms). A
                // recreating start passes 0.
                startPlaylistLoad(!showingTrackInfo && !recreating ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable playlist is built straight from the four arrays, so it is shown
                // at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55953/radio_playlist_14";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio55953_track_files,
                        R.array.Radio55953_track_titles, R.array.Radio55953_track_descriptions,
                        R.array.Radio55953_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are already set, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio55953_track_types, R.array.Radio55953_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand shows the refresh animation. A plain load runs without it.
            if (Radio55953_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color before any swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Called once per id until removeDialog is called. The info dialog inflates a fresh
     * trackInfoView each time it is created and keeps it in the field, because onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because AlertDialog supplies the container through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later onSaveInstanceState stores
                // false and recreation does not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog is indeterminate, since the tasks report no progress, only a
            // final result.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with the back key cancels the running task and removes the dialog, so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // When the task has already finished, pendingTask is null and the cancel
                        // does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Runs each time a managed dialog is shown. For the info dialog it fills the sections from the
     * fields. For the progress dialog it starts the fetch whose result replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Nothing is filled unless showingTrackInfo is set and the view exists, so a restored
        // dialog without saved data stays as built.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section works alike: a non-empty string shows the heading, divider
                // and text, and an empty or null one hides all three with GONE so that no gap is
                // left. fillTrackInfo empties artist, album and year for streams, which hides
                // them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The offset is applied only in the description section, because only it
                        // can grow tall enough to scroll.
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The item comes from pendingItem, which the context menu sets or onCreate restores.
            // Without one, the dialog is only removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream metadata unless this uri failed before. A known-bad
                // stream skips the query and shows the title only at once.
                if (item.type.isLiveStream()) {
                    // The fetch is attempted only for a uri that is not lastBadHtml. hasNewHtml
                    // also returns false for a null uri.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                // A null result records the uri as bad, and the dialog still opens
                                // with just the title and description.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // StreamMetadata.empty() is treated like null by fillTrackInfo, so the
                    // shoutcast section stays hidden.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // Does the same steps as showTrackInfo but directly, without the handler. It keeps
                // the tag title only when it is non-empty and falls back to the item's title
                // otherwise. The shoutcast section is cleared, so it hides.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                        // Example: an empty tag title with item title "Intro" shows "Intro".
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset tracks are read through a file descriptor for the asset. Other tracks go
                // to LocalInfoTask with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets inside a playlist folder are opened as folder/uri. Example:
                        // folder "radio" and uri "a.mp3" give "radio/a.mp3", and an empty or null
                        // folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Clearing both fields before posting keeps a progress-dialog cancel from
                        // acting on a task that never started.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every non-asset, non-stream item reaches this task, which reads tags from the
                // item's uri.
                LocalInfoTask remoteTask = new LocalInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch. The removal is posted because this
            // code runs inside showDialog, before the dialog is actually shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds from the service and unregisters all
     * three receivers, nulling each so that onStart registers it again. The title view and seek
     * bar references are dropped and looked up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and never while the manager is already saving or
        // expanding, which would write to the same file.
        if (playlistExpandable && (!Radio55953_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // Cancelling with interruption stops the scan between tracks, because doInBackground
        // checks isCancelled in both loops.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Both bind flags are cleared only after a real unbind, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Local receivers are removed while the screen is hidden, so service broadcasts reach it
        // only between onStart and onStop.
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
        // Nulling these forces lazy lookups later, and updateNowPlayingUi treats a null title view
        // as a request to rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so an animation request does not outlive the stop.
        stopRefreshAnimation();
    }

    /**
     * When the refresh item exists, its action view is expanded now and the request flag is
     * cleared. Otherwise the flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Collapses the refresh item's action view when the menu exists, and always clears the request
     * flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Cancels any info task, so that its listener does not show dialogs for this destroyed
     * instance. The service reference is dropped before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The keys here must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // A pending item is saved so onCreate can treat the new instance as recreating and the
        // progress dialog can start the fetch again.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows. Otherwise no
        // TrackInfoScrollY is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh animation request and the menu flags survive recreation, so a running expand
        // keeps its animation.
        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    /**
     * Marks that the framework asked for a non-configuration instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Removes the share item when it is disabled, and otherwise pins it to the action bar with the
     * share icon. The refresh item is kept only when needRefreshAction is set. Keeping its
     * reference lets startRefreshAnimation work now or later, and any pending request is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareEnabled controls only this menu item. Context-menu sharing has its own flag.
        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Without a refresh action the reference is set to null too, so animation requests fall
        // back to the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and true go to the base class's three-argument overload, which finishes
        // building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A handled value of false passes the item on to the base class afterwards. The shuffle
     * entries set the mode but still pass the item on, and the repeat entries pass it on when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, so refreshPlaylistView returns the expanded list
            // to the same row.
            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio55953");
                handled = true;
                break;
            // Builds a share message and sends it with a plain-text ACTION_SEND intent.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle;
                    trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. Example: now playing
                    // "Song" from a remote item gives the listening_to text for "Song", a space,
                    // and then the stream uri.
                    if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    // Only remote items add their uri. Local and asset tracks share the title
                    // alone.
                    if (info != null && info.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += info.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to listening_to with the app name resolved for
                // themeAttrId.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, themeAttrId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop goes through the service's own stop action by intent, not by a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shuffle on and off both toast through setPlaylistMode and then let the base class
            // see the item as well.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            // The repeat entries act only with a playlist. Without one, the base class handles the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
        }

        // The base class receives every item not handled above, including unknown ids.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Applies the mode to the service, then to this playlist, then to preferences. The saved
     * REPEAT_MODE is what getRepeatMode later gives to loaded and expanded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit writes synchronously, so the mode is stored before any later read of the
        // preferences.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // An empty or null message only skips the toast. The mode is still applied.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses a single Toast, so quick toggles replace its text instead of queueing several toasts
     * one after another.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // Created with empty text on first use, then given the real message below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. Every step reads the activity's playlist and services
         * through it.
         */
        Radio55953 activity;

        /**
         * A cached entry counts as present only while storage is mounted and its file exists.
         * Without a bound audio service, only the presence checks run.
         */
        @Override
        protected Boolean doInBackground(Void... dummy) {
            // changed tells onPostExecute whether the list needs redrawing.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                // Network state is read once per run. Queued downloads start only when it reports
                // a connection.
                boolean hasStreaming = NetworkState.isConnected();
                AudioItem currentTrack;
                // With a service, cache states are also matched against the player. Without one,
                // only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item is compared instead, so no
                    // track of this playlist matches as current.
                    currentTrack = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int position = 0, count = activity.playlist.size(); position < count; position++) {
                        if (isCancelled()) break;
                        AudioItem thisTrack = activity.playlist.getItem(position);
                        if (thisTrack != null) {
                            String trackUri = thisTrack.uri;
                            // isSameAs decides which track takes the player's live state below.
                            boolean isCurrentTrack = thisTrack.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A cached entry whose file is gone, or whose storage is
                                // unmounted, loses its on-device mark.
                                if (cacheItem.cached) {
                                    boolean cachePresent = storageMounted && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!cachePresent) {
                                        activity.audioCacheService.setOnDevice(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePresent = storageMounted && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cachePresent) {
                                        activity.audioCacheService.setOnDevice(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from cacheItem after the updates above.
                                // Whether it reflects setStatus depends on whether the service
                                // returns a live object.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (hasStreaming && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (thisTrack.isDownloadable()) {
                                        if (!thisTrack.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(thisTrack.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // active current one becomes STOPPED.
                                    if ((!playlistIsActive) || (!isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active playlist's current track finally gets the player's live
                            // state. Example: a streaming player gives STREAMING, and a paused one
                            // gives PAUSED.
                            if (playlistIsActive && isCurrentTrack) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    playerState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current track's state as it is, and continue skips the
                                    // change flag.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(trackUri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, continue skips tracks whose state already matches the
                    // disk. Every other entry with a cache record marks the list as changed.
                    for (int position = 0, count = activity.playlist.size(); position < count; position++) {
                        if (isCancelled()) break;
                        AudioItem thisTrack = activity.playlist.getItem(position);
                        if (thisTrack != null) {
                            String trackUri = thisTrack.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A cached entry whose file is still present needs nothing.
                                if (cacheItem.cached) {
                                    boolean cachePresent = storageMounted && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cachePresent) {
                                        continue;
                                    }
                                    activity.audioCacheService.setOnDevice(trackUri, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are left for the
                                    // service-aware branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cachePresent = storageMounted && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cachePresent) {
                                        activity.audioCacheService.setOnDevice(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Set for each settled entry, including those just reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService remappedService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the whole list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changedResult) {
            // A cancelled task returns here, so a task stopped in onStop does not touch the views.
            if (isCancelled()) return;
            if ((changedResult) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the playlist index first, then takes the item from the adapter. When the adapter gives
     * no item, for example before the adapter exists, nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when no item is found, so the playlist can point at a track
            // that was never played.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // recyclerView must already exist, which onCreate ensures before any track can be tapped.
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) return;

        // The service gets this playlist with auto-play off before the play intent, so TRACK_INDEX
        // refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            // When not bound, it binds with the same play intent, and the connection then
            // refreshes the controls. A bound service refreshes them at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else updateNowPlayingUi();
        }
    }

    /**
     * Reloads an expandable playlist when the screen comes back after a stop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        {
            // Non-expandable playlists are built in onCreate and need no refresh here.
            if (playlistExpandable) {
                AdManager.refresh();
                // The manager's last recorded status decides the action: EXPANDED expands again,
                // and SAVED reloads with a one-day maximum age. Other statuses do nothing.
                PlaylistStatus loadState = Radio55953_PlaylistManager.readStatus(this);
                if (loadState == PlaylistStatus.EXPANDED) {
                    startPlaylistExpand();
                } else if (loadState == PlaylistStatus.SAVED) {
                    startPlaylistLoad(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Saves the scroll row each time the screen loses focus, so that the next refreshPlaylistView
     * can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The saved row also goes to restoreScrollPosition after a refresh.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Takes the service from the ServiceBinder's reference, selects the shared audio_cache.dat,
     * and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, @NonNull IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            // The shared cache must be selected before the merge, which adds this screen's entries
            // to it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55953_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            audioHelper = null;
        }
    };

    /**
     * On connect it refreshes the controls, starts the blink if this playlist is paused,
     * reconciles the playlists, and then runs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, @NonNull IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before reconciling the playlists, so they show the
            // service's state as soon as it is known.
            updateNowPlayingUi();

            // Paused playback of this playlist starts the blink at once, matching the Paused
            // broadcast handling.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance, so both share one index and playback state. A different
                    // non-empty playlist is left untouched.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // autoPlayTrack wins over autoPlayPending, and both are cleared once acted on, so
                // refreshPlaylistView will not play a second time.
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

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Pause shows only while playing and while this playlist is the service's. Otherwise play
     * shows. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean visibility) {
        // Folding isPlaylistActive in means that playback of another playlist shows play here.
        visibility = visibility && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dispatches the control buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and resumes at its current index, or at 0
        // without a playlist. The intent carries player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // 0 is used only when there is no playlist. A playlist's own current index, even
                // -1, is sent as it is.
                int initialTrackIndex = 0;
                if (playlist != null) {
                    initialTrackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", initialTrackIndex);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55953");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service by intent, whichever playlist it is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when this playlist is active. Otherwise
            // they only move the local index and redraw the list.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moving the local index lets a later play start from the new track.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between two modes: SEQUENTIAL goes to SHUFFLE, and any other mode goes back
            // to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode, or from OFF without a playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Writes the mode to this playlist, to the service's playlist, which may be a different one,
     * and to preferences, where getPlaylistMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist is updated as well, so a running shuffle follows the toggle even
        // when it holds another instance.
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        // A service without a playlist skips this step.
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }
        // The saved name lets getPlaylistMode apply the mode to later loads and expands.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    static void setPlaylistModeStatic(Radio55953 activity, Playlist playlist) {
        // Nothing happens without a service or a playlist. A service with no playlist simply
        // receives the new one.
        if (activity.audioService != null && playlist != null) {
            Playlist activePlaylist = activity.audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // Index carry-over happens only when the service holds a different object from
                // this screen's playlist.
                if (!activePlaylist.equals(activity.playlist)) {
                    // A service playing some other playlist is left alone, and the method returns
                    // before handing anything over.
                    if (!activePlaylist.isSamePlaylist(playlist)) return;
                    // Keeps the active index when it still points at the service's current item.
                    int previousIndex = activePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new playlist, first by
                    // identity with indexOf and then by uri. Example: the service is playing uri X
                    // while its index says 5, and X sits at 4 in the new list, so the new index
                    // becomes 4.
                    if (previousIndex == -1 || (!AudioItem.areSame(activePlaylist.getItem(previousIndex), activity.audioService.getCurrentItem()))) {
                        AudioItem previousItem = activity.audioService.getCurrentItem();
                        if (previousItem != null) {
                            previousIndex = playlist.indexOf(previousItem);
                            if (previousIndex == -1) {
                                previousIndex = playlist.indexOfUri(previousItem.uri);
                            }
                        } else {
                            previousIndex = -1;
                        }
                    }
                    // An index that is not valid leaves the new playlist's index as loaded.
                    if (playlist.isValidIndex(previousIndex)) {
                        playlist.setCurrentIndex(previousIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service has a playlist.
                playlist.playbackState = activity.audioService.getState();
            }
            // Handing the playlist over last means that the service receives it with its index and
            // state already set.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * The group id selects the action, and the item id is the list position, as set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without an id, and unknown groups, go to the base class. Every handled group
        // returns true, even when its checks fail.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem selectedItem = null;
        Intent intent = null;

        // For each sound type, write-settings access is requested first on M and later, and then
        // storage permission through startSetSound.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                    } else {
                        startSetSound(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                    } else {
                        startSetSound(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                    } else {
                        startSetSound(3, itemId);
                    }
                }
                break;
            // Sharing one row uses describeTrack and falls back to the app name when the
            // description is empty.
            case 4:
                if (contextMenuShareEnabled) {
                    if (this.playlist != null) {
                        AudioItem selItem = this.playlist.getItem(itemId);
                        if (selItem != null) {

                            // describeTrack wraps even an empty title in the listening_to string.
                            String message = describeTrack(selItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTheme.getAppName(this, themeAttrId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Shows the progress dialog, and onPrepareDialog then starts the fetch.
            case 6:
            {
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            // Downloads a track and then plays it. The play intent is wrapped in a PendingIntent
            // that the cache service receives along with the download request, with autoplay on.
            case 11:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && (!selectedItem.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh IdGenerator request code, so an earlier
                        // PendingIntent with a matching intent is not reused in place of this one.
                        int requestId = IdGenerator.next();
                        Playlist requestPlaylist = this.playlist;
                        String title = selectedItem.title;
                        boolean autoplay = true;
                        intent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (requestPlaylist != null) {
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", requestPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55953_PlaylistManager.getPrefsName());
                        if (title != null && (!title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for loading the saved JSON
                        // playlist.
                        Intent loadIntent = Radio55953_PlaylistManager.createLoadIntent(this, "Radio55953_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent leads to the error toast, and no download starts.
                        PendingIntent intentToReturn = PendingIntent.getService(this, requestId, intent, 0);
                        if (intentToReturn != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent carries the same uri, the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, autoplay, intentToReturn);
                            } else {
                                // The application context targets the cache service, so the
                                // request does not depend on this activity.
                                intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", intentToReturn);
                                startService(intent);
                            }
                            getEventCategory();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio55953");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay false. Live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && (!selectedItem.type.isLiveStream())) {
                        boolean autoplay = false;
                        // Without a bound cache service, the download goes out as a DOWNLOAD
                        // intent, and no PendingIntent is attached.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", autoplay);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service. Without it, nothing happens.
            case 13:
                if (this.playlist != null) {
                    if (audioCacheService != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
            case 15:
                playTrack(itemId);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55953");
                break;

            // Pause acts only when this row is the current track of the active playlist.
            case 16:
                if ((audioService != null) && (this.playlist != null)) {
                    // Both conditions must hold. A row of the active playlist that is not the
                    // current one does nothing.
                    boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop uses the same current-track test as pause.
            case 17:
                if ((audioService != null) && (this.playlist != null)) {
                    boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // If the row is the current track of the active playlist, playback stops directly and
            // the row's cache state resets to NONE. Any other row is reset only when the cache
            // service is bound. The list redraws whenever either happened.
            case 18:
                if ((audioService != null) && (this.playlist != null)) {
                    boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    active = active && this.playlist.isCurrentIndex(itemId);
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Stops through a direct call rather than a stop intent, before the cache
                        // state is reset.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(this.playlist.getUri(itemId), CacheItem.CacheState.NONE);
                        }
                        active = true;
                    } else if (audioCacheService != null) {
                        // The cache state is looked up by the row's uri, taken from the playlist.
                        audioCacheService.setStatus(this.playlist.getUri(itemId), CacheItem.CacheState.NONE);
                        active = true;
                    }
                    // Redraws the list so the row shows its new state.
                    if (active) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, through the bound service or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // The DELETE intent carries only the uri.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups leave this switch early with the base class's answer.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 come from startSetSound. A grant sets the matching sound at the stored
     * position, and a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Checks only the first grant result, since each request asks for a single permission.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared in every case, including codes this screen did not send.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Builds the share text from an item. A null item gives the listening_to string around an
     * empty title.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            // Without a title the uri is used. Without either, the text is empty.
            if (trackTitle == null || trackTitle.length() == 0) {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year, when present, are joined in that order inside brackets.
                // Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". With none
                // of the three, no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Remote items append their uri after a space, matching the options-menu share.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, trackTitle);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    /**
     * Updates the title, time, buttons and list from service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while another playlist is active, so the controls follow
            // only this screen's playlist.
            if (!isPlaylistActive()) return;

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState, and valueOf throws on a missing or
                // unknown name.
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // PLAYER_TYPE is read with a default of 0.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, resets the time to 0:00 and stops any
                    // pause blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress and shows play.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it is the no_track placeholder, which stays
                        // visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing restarts the refresh loop through updateNowPlayingUi and ends any
                    // blink.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, so the rows show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent. The seek bar moves only when it has
                // been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Replaces the title with the text the service announces.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. If the service is stopped and the
                // current title is not no_track, the text becomes empty, matching the Stopped
                // handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title. A null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null) {setTrackTitle(message);}
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces this one, with repeat taken from getRepeatMode and
     * shuffle from getPlaylistMode. Only a loaded playlist is saved back. PLAYLIST_NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // active is computed before the playlist is replaced. It holds when the service
                // has no playlist or already holds one that matches the old screen playlist.
                boolean active = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Reads the playlist that the manager left in its static slot. A null slot leaves
                // everything unchanged.
                Playlist loadedPlaylist = Radio55953_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The index and state carry over before the list is redrawn, so the current
                    // row shows correctly.
                    setPlaylistModeStatic(Radio55953.this, playlist);
                    // The adapter swap and scroll restore also run any pending auto-play.
                    refreshPlaylistView();
                    savePlaylist();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file leads to an expand from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanding follows the same steps as loading, but the result is not saved here,
                // because the expand request already asks the manager to save.
                boolean active = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio55953_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistModeStatic(Radio55953.this, playlist);
                    refreshPlaylistView();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the slot was empty.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.Radio55953.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation. Other statuses are ignored.
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // The STATUS extra must hold a PlaylistStatus name. valueOf throws otherwise.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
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

    /**
     * Handles the result of the write-settings screen, and passes every result on to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes from requestWriteSettingsPermission.
            case 50:
                // The result code is not consulted. canWriteSettings is checked again, and when
                // access is granted and a request is still pending, the storage step runs next.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        startSetSound(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
