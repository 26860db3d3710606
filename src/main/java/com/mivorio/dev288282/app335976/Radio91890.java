/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop buttons and a time display that blinks while paused.
 * onCreate either builds the playlist from resource arrays or asks Radio91890_PlaylistManager to
 * load its saved JSON copy, and the result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers; onStop
 * unbinds, unregisters them and may save the playlist. The activity's playlist and the service's
 * playlist are reconciled on connect and after each load or expansion. Long-pressing a track
 * offers track info, ringtone, notification or alarm sound, and sharing.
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

public class Radio91890 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Category, action and label sent to Analytics.logEvent after a track tap, a play button press
     * or a context-menu play; a refresh sends the same category and label with the action
     * "Refresh".
     */
    private static final String EVENTCATEGORY = "Radio";
    private static final String EVENTACTION = "Play";
    private static final String EVENTLABEL = "Radio91890";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one ParentChecker; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppTheme.getThemeId, and both share
     * actions pass it to AppTheme.getAppName for the fallback share text.
     */
    int themeColor = -1;
    // for storing a ringtone or notification sound once permission is granted
    private int pendingStorageRequest = -1;
    /**
     * Index of the track waiting for permission. Both fields hold -1 when nothing is pending.
     * pendingStorageRequest holds 1, 2 or 3, which setRingtoneWithPermission maps to ringtone,
     * notification or alarm and also uses as the permission request code, so
     * onRequestPermissionsResult can read the type back from requestCode.
     */
    private int pendingTrackIndex = -1;
    // for playing automatically once the playlist is ready
    private int autoPlayTrack = -1;
    // set when the instance is retained across a configuration change
    private boolean retainingInstance;

    // for a dialog showing track info
    boolean showingTrackInfo;
    /**
     * Text for the info dialog (id 2). fillTrackInfo fills these fields and onSaveInstanceState
     * saves them, so the dialog can be rebuilt after recreation. onPrepareDialog hides any section
     * whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it with a posted scrollTo; showTrackInfo resets it to 0 for each
     * new result.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose metadata fetch failed or returned nothing. hasNewHtml
     * compares against it, so onPrepareDialog skips another request for that stream and shows
     * empty metadata. Declared volatile, so a write on any thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). onPrepareDialog reads it,
     * and it is saved as a parcelable so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // maximum age of a saved playlist before it is reloaded (24 hours)
    private static final long TIME_SINCE_LAST_UPDATE_MS = 86400000L;

    // update the UI when synchronizing the playlist
    private boolean needRefresh;
    /**
     * Set when the refresh animation is wanted before refreshMenuItem exists; onCreateOptionsMenu
     * then starts the animation. It is saved across recreation together with needRefresh.
     */
    private boolean progressPending;
    /**
     * Non-null only when needRefresh was true as the menu was built. Expanding its action view
     * shows a sync in progress, and collapsing it ends that display.
     */
    private MenuItem refreshMenuItem;

    // playlist management
    private boolean playlistExpandable;
    /**
     * playlistExpandable records whether the resource arrays allow expansion through the manager;
     * it is saved across recreation and gates loading, saving and onRestart refreshes.
     * autoPlayPending asks for track 0 once the service and the playlist are both ready;
     * onServiceConnected and refreshPlaylistView consume it only when no autoPlayTrack is waiting.
     */
    private boolean autoPlayPending;

    // recycler view
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row under the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    // playback ui
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even if the view is missing. It is saved in
     * onSaveInstanceState and compared with the no_track string to decide whether a stop or a new
     * text clears the title.
     */
    private String statusText;
    /**
     * Looked up lazily. playTrack and onStop set it to null, and updatePlaybackUi rewrites the
     * title only while it is null, so the first update after a track starts refreshes the title
     * once.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Looked up only by resetProgress and cleared in onStop. While it is null, the progress loop
     * and the position broadcasts update only the time text.
     */
    private SeekBar seekBar;

    // services
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete context actions
     * fall back to sending intents to AudioCacheService, and the actions that need it directly do
     * nothing.
     */
    private AudioCacheService audioCacheService;

    // playlist and track info
    private Playlist playlist;
    private TrackInfoCache playlistSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created lazily by showToast and reused, so repeated messages go through one Toast instance.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Starting tint, replaced by applyThemeColors with the toolbar theme's text color or the text
     * color passed with the swatch.
     */
    private int tintColor = -536870913;
    /**
     * Derived from tintColor in applyThemeColors, falling back to tintColor when the toolbar theme
     * attribute is missing.
     */
    private int secondaryTintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * bindPending stops onStart from binding again while a bind is already in flight. onStop
     * clears both flags after unbinding, so the next onStart binds afresh.
     */
    private boolean bindPending = false;
    /**
     * Feature switches for the menus. Each false flag leaves its context-menu entry out, and
     * onContextItemSelected ignores that group; shareOptionEnabled removes the share item from the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; the BlinkTimer runnable flips it on each call.
     */
    private boolean blinkVisible = false;
    private int swatchColor;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Bridges the activity to AudioService. On connect it adopts the service's playlist if it is
     * the same playlist, so the service's current index and state show in the list; it hands over
     * this playlist when the service has none. It then consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service, which is cast to AudioService; the
            // checks below still allow for a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // update the play button state
            updatePlaybackUi();

            // A paused service that is playing this playlist makes the time display blink, as the
            // Paused broadcast case does.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is empty is treated like no playlist, and the service is
                // given this activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the service's object replaces ours so both share one
                    // instance, and the adapter is pointed at it. If the service holds a different
                    // non-empty playlist, nothing is changed.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType 3 is set at each point where this activity gives the service
                        // a playlist; autoplay is switched off so the service does not start on
                        // its own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update the playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending. Both are
                // cleared so a later reconnect does not replay the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat and then calls mergeCache with this station's cache
     * file. A disconnect also drops playlistSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio91890_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistSyncTask = null;
        }
    };

    // flashes the time textview on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time view according to blinkVisible and then flips it,
            // so two ticks make one on-off cycle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms only while the service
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
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The seek bar carries the next post when it exists; otherwise the time view
                    // does.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item: the title, a parenthesised list of whichever of artist, album
     * and year are non-empty, and the URI for remote items, all wrapped in listening_to. Example:
     * title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". With no title the
     * URI alone is used, and a null item passes an empty string to the format.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", ";
                            title += album;
                        }
                        if (yearPresent) {
                            title += ", ";
                            title += year;
                        }
                    } else if (albumPresent) {
                        title += album;
                        if (yearPresent) {
                            title += ", ";
                            title += year;
                        }
                    } else if (yearPresent) {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty in this branch, so the first alternative is the one taken,
                // giving for example "Song (A)", a space, and then the URI.
                if (audioItem.isRemote())
                    trackTitle = (title.length() > 0 ? title + " " + audioItem.uri : title + audioItem.uri);
                else {
                    trackTitle = title;
                }
            } else {
                // Without a title the URI stands in when it is non-empty; otherwise trackTitle
                // stays empty.
                String trackDestination = audioItem.uri;
                if (trackDestination != null && trackDestination.length() > 0)
                    trackTitle = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the request first so the permission result or the rationale dialog can find it later.
     * Without WRITE_EXTERNAL_STORAGE it asks for the permission, through the rationale dialog when
     * Android wants one, using type as the request code, and returns; onRequestPermissionsResult
     * finishes the job. With the permission it sets the sound at once. type 1, 2 and 3 map to
     * ringtone, notification and alarm; other values do nothing but clear the pending state.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingStorageRequest = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, so
                                // onRequestPermissionsResult can map it back to a ringtone kind.
                                ActivityCompat.requestPermissions(Radio91890.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingStorageRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button, or any other button value, abandons the request
                            // so a later permission result cannot act on a stale index.
                            default:
                                pendingStorageRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingStorageRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct set, so an unrelated permission result later finds nothing
        // pending.
        pendingStorageRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds that it accepts. PlaylistManagerReceiver is registered for the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long updateIntervalMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.LOAD", null, this,
                Radio91890_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio91890_playlist.json");
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", updateIntervalMilliSecs);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Stream variant with no tag fields; the empty album, artist and year make the dialog hide
        // those sections.
        showTrackInfo(audioItem, metadata, "", "", "");
    }

    /**
     * Clears the pending task first, so the progress dialog's cancel listener no longer cancels
     * it. Then, on the main thread, the progress dialog (3) is replaced by the info dialog (2). A
     * file's tags give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata, final String album, final String artist, final String year) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata, album, artist, year);
                    // A fresh result always opens at the top; only a saved instance state brings
                    // back an earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object. It then persists it as PLAYLIST_MODE, so getShuffleMode and later loads pick it up,
     * and shows the message as a toast. commit writes synchronously on the calling thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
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
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
     * the key is REPEAT_MODE, which getRepeatMode reads back when a playlist is loaded or
     * expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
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

    // fills the track info dialog fields from the playlist item and the stream metadata, if any
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata, String album, String artist, String year) {
        String shoutcastInfo;
        // The empty() instance is compared by identity, so only that exact object counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title is the station title, a blank line, then the
            // song, for example "Station", empty line, "Song".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // Builds five lines: online or offline from status != 0, current and unique listeners,
            // peak listeners, maximum listeners and bitrate. The last line has no trailing
            // separator.
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
            shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
            shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are empty for a stream, so the dialog hides those sections.
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = audioItem.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and this activity's playlist is the
     * service's, so playback of another playlist still shows play here. Both buttons are looked up
     * lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean highlight = (playing && isPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (highlight) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (highlight) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null URI other than the last one whose stream info failed; a null URI
        // gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reached only when canWriteSettings is false, which happens only on Android M and later. On
     * OK it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the ringtone request if the right was granted. Cancel, the negative
     * button or dismissal drops the pending request.
     */
    private void requestWriteSettingsWithPermission(int type, int index) {
        pendingStorageRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingStorageRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingStorageRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // makes sure the audio service keeps its current track when the playlist is replaced
    private void setPlaylistLater(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // The service holds a different object that is the same playlist: the current
                // track is carried over. The index comes from the service's playlist if it still
                // points at the service's current item; otherwise the item is searched in
                // newPlaylist by identity and then by URI.
                if (!currentPlaylist.equals(playlist)) {
                    // A different playlist in the service is left alone, and the method returns
                    // without calling setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Runs whenever the service has a playlist, including when it is our own object,
                // so the new playlist shows the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist; newPlaylist is then set with no index
            // or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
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
     * textColor -1 means no color was given: the text color of the toolbar overlay theme is used,
     * and tintColor stays as it was if that attribute is missing. The secondary tint is derived
     * from tintColor through the same theme. Buttons get an SRC_IN color filter and text views get
     * the text color directly.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarOverlayTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarOverlayTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarOverlayTheme));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // Assigned after tintColor is final, since getSecondaryColor takes it as input and falls
        // back to it.
        secondaryTintColor = tintColor;
        int toolbarOverlayTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarOverlayTheme != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarOverlayTheme), tintColor);
        }

        // Update UI color elements that do not use theme attributes
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(tintColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(tintColor);

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a phone radio. Each failure shows a long toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device with no phone type cannot take a ringtone; notification and alarm
                    // sounds are still allowed.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and then cached; the text is dropped silently if the layout has no such
        // view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist's current index first. Then, only if the adapter has an item at that
     * index and the service is connected, it hands the playlist to the service and starts it with
     * a play intent carrying TRACK_INDEX. If not yet bound, it also binds with the same intent and
     * leaves the UI update to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist, which onCreate ensures before any track can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next updatePlaybackUi looks the view up again and writes the new
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup so the text can be saved and restored even without a
        // view.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    private static String getEventName() {
        // Lower-cases the constant, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. First a
     * fallback playlist with path, source, shuffle mode from the preferences, repeat OFF and owner
     * class is stored as the manager's current playlist. The intent carries the resource ids of
     * the four track arrays and asks for the result to be saved to the JSON file; the
     * PLAYLIST_EXPANDED broadcast ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91890_PlaylistManager.class);

        // A fallback playlist keeps the track list usable while the full
        // playlist is expanded in the background
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio91890/radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio91890_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91890_track_files);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91890_track_titles);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91890_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91890_track_types);
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio91890_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Show the operation in progress ui
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, then scrolls to the
     * saved row. With the service connected, it consumes a pending auto-play, starting the track
     * only if the service is stopped, or paused on a different playlist, so playback already going
     * is not interrupted. autoPlayTrack, for example 4, takes precedence over autoPlayPending's
     * track 0, and both requests are cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91890));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources in order: saved PLAYLIST_MODE, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that the enum does not define makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null)
                mode = Playlist.ShuffleMode.valueOf(modeName);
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

    private Playlist.RepeatMode getRepeatMode() {
        // Returns the saved REPEAT_MODE or OFF; unlike getShuffleMode it does not consult the
        // playlist or the service.
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListPosition, giving row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current track. Called from onPause and before a refresh
     * replaces the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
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

    // stop blinking the time display
    private void stopBlinking() {
        // Leaves the time view visible whatever phase the blink was in; skipped when the view was
        // never looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service is connected and its playlist is the same playlist as ours per
        // isSamePlaylist, whether or not audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no special permission is needed, so the result is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress; progressPending records whether
     * this has to be redone once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu item is not ready yet, start once it is created
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a menu built later does not restart the animation.
        progressPending = false;
    }

    // start blinking the time display
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing unless our playlist is the service's. It fills the title once per view lookup,
     * shows the current position, or 0:00 for -1 or no track, starts the one-second progress loop
     * while playing, and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist goes to the manager through its static setCurrentPlaylist before the
     * SAVE intent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.SAVE", null, this,
                Radio91890_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio91890_playlist.json");
        Radio91890_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's no-position value, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENTCATEGORY, EVENTACTION, EVENTLABEL);
    }

    // setup the context menu when an audio item is long pressed
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the track position, and
        // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share; the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91890_activity_title);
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
        // Class names of the possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsWithPermission.
     * resultCode is not consulted; canWriteSettings is checked instead, and if the right is now
     * granted the stored ringtone request continues into the storage permission step. Otherwise
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingStorageRequest, pendingTrackIndex);
                }
            } else {
                pendingStorageRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENTCATEGORY, EVENTACTION, EVENTLABEL);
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from getShuffleMode, so a saved preference decides the current
                // state even when the playlist holds another mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // From OFF this sets ONE TRACK, from ONE TRACK it sets ALL TRACKS,
                // from ALL TRACKS it sets OFF
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsWithPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsWithPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsWithPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);
                                // Falls back to the app name when describeTrack gives empty text.
                                if (trackName.length() == 0)
                                    trackName = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
                case 11:
                    // download the track and play it automatically when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A unique request code keeps this PendingIntent from matching, and
                            // being reused for, another pending autoplay intent with the same
                            // action, since extras do not distinguish PendingIntents.
                            int unique = IdGenerator.next();
                            Playlist audioPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent appIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                            appIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                            appIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                            // The play intent carries what the service needs to rebuild the
                            // playlist later: its id, the manager's preference name, the title for
                            // error messages and a PendingIntent that reloads the saved JSON.
                            if (audioPlaylist != null)
                                appIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", audioPlaylist.id);

                            appIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio91890_PlaylistManager.getPrefsName());

                            // save the track title for error messages
                            if (title != null && !title.isEmpty())
                                appIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);

                            Intent loadIntent = Radio91890_PlaylistManager.createLoadIntent(this, "Radio91890_playlist.json");
                            appIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, unique, appIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(EVENTCATEGORY, EVENTACTION, EVENTLABEL);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Same download without autoplay; live streams and items that are not
                    // downloadable are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the track just as a tap does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENTCATEGORY, EVENTACTION, EVENTLABEL);
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the current track of our
                    // playlist inside the service.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the item's cache state to NONE. If it is the current track of our
                    // playlist in the service, playback is stopped first; in that case the list is
                    // redrawn even without the cache service, which then changes nothing in the
                    // cache.
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletion goes through the bound cache service or, without it, a DELETE
                    // intent with the URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Other group ids go to the superclass. Any handled group returns true even when
                // no action was taken.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91890_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // The stub is hidden if inflation returned no view.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells the list that adapter changes do not change its own size, so it can
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // for track info
        if (themeColor == -1)
            themeColor = AppTheme.getThemeId(this);

        // Combines the saved showing flag with whether a fetch's track was saved; used below to
        // choose the maximum playlist age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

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

            // Refresh state survives recreation so a rebuilt menu can restart the animation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // for playlist
        Intent launchIntent = getIntent();
        // Only a fresh start reads the AutoPlayTrack extra, so recreation does not start the track
        // again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, expandable resources go through the manager, which loads the
        // saved file or, after PLAYLIST_NOT_LOADED, expands it; otherwise the playlist is built
        // right here and shown.
        if (!Radio91890_PlaylistManager.isLoading(this)) {
            // Check if we have the contents needed to expand a playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio91890_track_types,
                    R.array.Radio91890_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // reload immediately while track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? TIME_SINCE_LAST_UPDATE_MS : 0L);
            } else {
                // Built synchronously from the four resource arrays, with the saved shuffle mode
                // and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio91890/radio_playlist_25";
                expander = expander.addTracks(this,
                        R.array.Radio91890_track_files,
                        R.array.Radio91890_track_titles,
                        R.array.Radio91890_track_descriptions,
                        R.array.Radio91890_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy recomputes both flags; a recreated activity
            // keeps the restored ones.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91890_track_types, R.array.Radio91890_track_files);
            }

            // show the syncing indicator while the playlist is being expanded
            if (Radio91890_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the hardware volume buttons to control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load a new content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme's text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask.Listener streamCallback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                // A null result is treated as a failure, which records the stream
                                // URI so later requests skip the fetch.
                                if (metadata == null) {
                                    onError(null);
                                    return;
                                }
                                showTrackInfo(audioItem, metadata);
                            }

                            public void onError(String message) {
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(streamCallback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream that failed before gets empty metadata at once, without a new
                    // request.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingTrack = audioItem;
                TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        showTrackInfo(audioItem, null, album, artist, year);
                    }

                    public void onError(String message) {
                        showTrackInfo(audioItem, null);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    pendingTask = assetInfoTask;
                    try {
                        String trackFile = audioItem.uri;
                        String trackFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the file name alone.
                        String uriString = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackFile : trackFile;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the dialog still appears with only the
                        // playlist fields; posting defers it until after onPrepareDialog returns.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask localInfoTask = new LocalInfoTask(trackInfoCallback);
                pendingTask = localInfoTask;
                localInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Nothing to fetch: the progress dialog is removed on a later pass of the main loop
            // rather than during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        } else if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // set the title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // set the artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set the album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set the year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set the shoutcast info
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set the description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored only when a description is shown, and it is
                            // posted so it runs after the new text is set.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled) {
            // Share Menu Item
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the references to the pending track and the
        // service before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENTCATEGORY, "Refresh", EVENTLABEL);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }
                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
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
        // Saves the list row and playback state each time the activity leaves the foreground.
        saveListPosition();
        // Reset here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // recreated for a configuration change.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingStorageRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // maybe update the playlist when returning from the background
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus loadState = Radio91890_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadState == PlaylistStatus.SAVED) {
                loadPlaylist(TIME_SINCE_LAST_UPDATE_MS);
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
        // Marks the instance as retained, then lets the superclass supply the object to keep.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingTrack != null)
            saveState.putParcelable("GettingTrackInfo", pendingTrack);

        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // bind audio service if not already bound
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Filter for messages from the service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Filter for messages from the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Filter for messages from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if desired
        if (playlistExpandable && !Radio91890_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service if bound
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // bindPending is cleared too, so the next onStart binds again.
            bindPending = false;
        }

        // release service receivers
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

        // release views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService actions RINGTONE_SET and ERROR, and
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

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved repeat mode and current shuffle mode, carry over the service's
     * current track, redisplay the list and hand it to the service when it had no playlist or the
     * same one. LOADED also saves and refreshes the controls; NOT_LOADED starts an expansion; an
     * ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service unless it is playing a different one
                boolean updateService = true;
                // Decided before the playlist is replaced, so the service's playlist is compared
                // with the old one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read before the swap, so getShuffleMode can still fall back to the old
                // playlist's mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio91890_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist always gets the saved repeat mode and the current shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistLater(playlist);

                    // show the new playlist in the ui
                    refreshPlaylistView();
                    // Sends the adjusted playlist back to the manager to save under the JSON file
                    // name.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here, because updateService is false whenever
                        // it is null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio91890_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistLater(playlist);

                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop the refresh ui
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no action; only ERROR is examined.
            if (!"com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Mirrors service broadcasts into the controls. State changes update the title, buttons,
     * blinking and progress and redraw the list; position updates move the seek bar and time;
     * now-playing text updates the title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only respond when this activity's playlist is the one playing
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // A missing STATE extra or a name that PlaybackState does not define makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the progress returns to zero and the title is blanked unless it
                    // already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time display blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // update the playlist view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, new text is replaced by an empty title unless the title
                    // already shows no_track; empty or missing text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action here; only ERROR changes the title.
            if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the service is
     * playing, off the main thread. For each item with a record, a cached record whose file is
     * missing is marked not on device, and a DOWNLOADED record is marked on device if its file
     * exists, else reset to NONE. With the service connected it also starts queued downloads when
     * online, marks PLAYING or STREAMING records other than our current item as STOPPED, and sets
     * our current item's status.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are checked; it must be set before execute.
         */
        Radio91890 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean allowPrefetch = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, an empty item is compared, so no row counts
                    // as now playing.
                    AudioItem audioItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count; idx++) {
                        // check for cancelled task between tracks
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String url = item.uri;
                            boolean nowPlaying = item.isSameAs(audioItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // fileFound stays false unless storage is mounted, a file name
                                // is recorded and the file exists. A record marked cached without
                                // that is marked not cached.
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    if (storageMounted)
                                        if (activity.audioCacheService != null)
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                if (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                                    fileFound = true;
                                    if (!fileFound) {
                                        activity.audioCacheService.setOnDevice(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (storageMounted)
                                        if (activity.audioCacheService != null)
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                if (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                                    fileFound = true;
                                    if (fileFound)
                                        activity.audioCacheService.setOnDevice(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are fetched only while the network is connected; a
                                // QUEUED item while offline falls to the else branch and is left
                                // as it is.
                                if (allowPrefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record is stopped when our
                                        // playlist is not the service's or the row is not its
                                        // current item.
                                        if (!playlistMatch || !nowPlaying) {
                                            // Orphaned item. Stop it.
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // Runs for the current item even without a cache record, so its status
                            // is set again on every pass from the service's playing, streaming or
                            // paused state.
                            if (playlistMatch && nowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run.
                    int counter = activity.playlist.size();
                    for (int i = 0; i < counter; i++) {
                        // check for cancelled task between tracks
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    if (storageMounted)
                                        if (activity.audioCacheService != null)
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                if (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                                    fileFound = true;
                                    // A cached record whose file exists needs no change.
                                    if (fileFound)
                                        continue;
                                    activity.audioCacheService.setOnDevice(url, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (storageMounted)
                                        if (activity.audioCacheService != null)
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                if (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                                    fileFound = true;
                                    if (fileFound)
                                        activity.audioCacheService.setOnDevice(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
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

        // if something changed, update the UI
        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground; a cancelled task skips the redraw even when
            // records changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
