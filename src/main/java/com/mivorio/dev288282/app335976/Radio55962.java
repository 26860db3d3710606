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
import android.content.res.AssetManager;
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

public class Radio55962 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * -1 means no theme resolved yet; onCreate fills it from AppTheme.getThemeId, and the share
     * actions pass it to AppTheme.getAppName for the fallback text.
     */
    int themeId = -1;

    private static boolean shouldAutoStart = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    // colors applied to the music controls
    private int toolbarColor;
    /**
     * The starting value is kept only until applyToolbarColor runs, first from onCreate and again
     * from onToolbarSwatchReady; that method then tints play, pause and stop and colors the title
     * and time text with this value.
     */
    private int textColor = -536870913;
    /**
     * Recomputed in applyToolbarColor from textColor and the toolbar theme's secondary color; when
     * the theme attribute is missing it simply equals textColor.
     */
    private int accentColor = -536870913;
    
    /**
     * Vertical scroll offset of the track info dialog's ScrollView, captured in
     * onSaveInstanceState while the dialog shows and reapplied by a posted scrollTo in
     * onPrepareDialog; new info resets it to 0 so each track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; showTrackInfo or the asset failure path
     * writes them, onPrepareDialog reads them, and they are saved to and restored from the
     * instance state so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status built in showTrackInfo from StreamMetadata; an empty string hides
     * that whole section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no_track string in the broadcast handlers.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * between onStop and a later onStart; every use checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * When this is null, the download, delete and un-skip actions fall back to startService
     * intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running info task for dialog 3; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    private TrackInfoTask pendingTask;
    private TrackInfoCache pendingLoader;

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; it selects the
     * file-load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first moment both playlist and service exist (refreshTrackList or
     * onServiceConnected) plays track 0 and clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean wasRetained;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Only looked up when a Stopped state arrives and cleared in onStop, so position updates fall
     * back to the time text alone while it is null.
     */
    private SeekBar progressBar;
    /**
     * Cached title view; setting it to null makes updatePlaybackUi write the service's now-playing
     * text again on its next run.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh spinner should be showing; stays true when showRefreshAction ran before
     * the menu existed so onCreateOptionsMenu can expand the item later, and is saved across
     * recreation.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it when false.
     */
    private boolean needsRefresh;

    /**
     * The playlist the list shows; it may be the same object the service holds after
     * onServiceConnected adopts the service's instance.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Item whose info dialog 3 is fetching; set before showDialog(3), read in onPrepareDialog, and
     * saved as a parcelable so a recreated activity starts the fetch again.
     */
    private AudioItem pendingAudioItem;
    /**
     * Code 1, 2 or 3 picks ringtone, notification or alarm; pendingRequestType holds the track
     * index, despite its name. Both are -1 when no request is outstanding and are carried across
     * the settings and storage permission steps.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * One Toast is reused by showToast so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * bindRequested blocks a second bindService while a bind is still pending; both flags are
     * cleared in onStop after unbindService.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the context menu: ringtone, notification and alarm entries are only added,
     * and only acted on, when their flag is true, and they start false here; share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved so onCreate can choose an immediate playlist reload when restoring it.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on each blinkTimer tick to alternate the time text between visible and invisible.
     */
    private boolean blinkState = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * A Handler created with no looper argument attaches to the thread that builds the activity,
     * so posts from it run on the UI thread; showTrackInfo and onPrepareDialog use it to defer
     * dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * A URL that hasNewHtml treats as not worth fetching; dialog 3 then shows the stream info
     * without a network task. Declared volatile so writes are visible across threads, and saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Rotation recorded in onCreate; -1 when no display was available.
     */
    private int lastRotation = -1;

    // set from intent in onCreate()
    private int autoPlayTrack = -1;
    
    /**
     * Connection for AudioService; its first callback both refreshes the controls and decides
     * whose playlist instance the service and the list share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and its serviceRef is read; the null checks that
        // follow cover the case where that reference yields no service.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // get reference to running service
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist hand-over, so the controls reflect what the service was
            // already doing when this screen attached.
            updatePlaybackUi();

            // A paused service on this playlist makes the time text blink right away instead of
            // waiting for the next state broadcast.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if ((state == AudioService.PlaybackState.Paused) && (blinkTimer != null))
                {
                    blinkTimer.start();
                }
            }

            // The hand-over needs both sides; if the playlist is not ready yet, the
            // PLAYLIST_LOADED or EXPANDED broadcast does it later through syncPlaylistWithService.
            if ((playlist != null) && (audioService != null))
            {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0)
                {
                    // service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // Every hand-over in this class sets the same playerType value 3 and turns
                    // auto play off, so setting the playlist never starts playback by itself.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);  // don't start playing yet
                }
                else
                {
                    // service already has a playlist
                    if (playlist.isSamePlaylist(current))
                    {
                        // service is using our playlist; use its instance
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // autoPlayTrack, read from the "AutoPlayTrack" extra only on a fresh start, takes
                // priority over autoPlayPending; clearing both stops refreshTrackList from
                // starting the same track a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects "audio_cache.dat" first and then
     * merges this activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55962_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A disconnected cache service also drops the pending loader, since it belonged to
            // that connection.
            pendingLoader = null;
        }
    };

    /**
     * Each tick inverts timeCurrentView's visibility, so the time of a paused track flashes; the
     * Stopped, Preparing and Playing handlers stop it and force the text back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service's position once a second and reschedules itself only while isPlaying is
     * true, so it ends on its own when playback pauses or stops; a position of -1 is shown as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        progressBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        progressBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // postDelayed on the view that exists: the seek bar when it was found,
                        // otherwise the time text below.
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; title and album "B" only gives "Song (B)"; title and year only gives
     * "Song (1999)". A remote item then has " " and its uri appended. An item with no title uses
     * just its uri, and a null item leaves the text empty. The result always goes through the
     * listening_to format string.
     */
    private String getListeningText(AudioItem item)
    {
        String trackInfo = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is only added when at least one of artist, album and year is
                // non-empty; a bare title is used as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo = title + " (";
                    if (hasArtist)
                    {
                        trackInfo += artist;
                        if (hasAlbum)
                        {
                            trackInfo += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += album;
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else
                    {
                        // title and year only
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }
                else
                {
                    trackInfo = title;
                }

                // Remote items add their uri after the text, separated by a space only when text
                // came before it.
                if (item.isRemote())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                    trackInfo = item.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second permission step for setting a sound: the request is remembered in the pending fields,
     * and either WRITE_EXTERNAL_STORAGE is requested (the result returns to
     * onRequestPermissionsResult under the same code) or, when already granted, setAsRingtone runs
     * at once. Codes other than 1, 2 and 3 only clear the pending fields.
     */
    private void startRingtonePermissionFlow(int requestCode, int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Here showSetting only means the pending request is dropped; no settings
                        // screen is opened on this path.
                        boolean showSetting = false;

                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // they don't want to grant us permission
                                showSetting = true;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // OK - request the permission again
                                ActivityCompat.requestPermissions(Radio55962.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                // Returning keeps the pending code and index so
                                // onRequestPermissionsResult can finish the request after the
                                // system dialog.
                                return;
                            }

                            default:
                            {
                                showSetting = true;
                                break;
                            }
                        }

                        if (showSetting)
                        {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else
            {
                // this will show the OS dialog
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // permission is already granted, so carry on
            switch (requestCode)
            {
                // Request codes match the context menu groups: 1 ringtone, 2 notification, 3
                // alarm, each mapped to its RingtoneManager type.
                case 1:
                {
                    setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the synchronous path so a later onActivityResult or permission result
            // cannot replay this request.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the largest
     * acceptable age in milliseconds; onCreate passes 86,400,000 (one day) or 0, and onRestart one
     * day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.LOAD", null, this, Radio55962_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55962_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when info for an item is ready; it clears the pending task and item, then posts to
     * the UI thread to close progress dialog 3, fill the trackInfo fields and open dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String metadataText = "";
                    // Metadata is compared by identity with StreamMetadata.empty(), so only the
                    // shared empty instance counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title, for example "Station" + separator + separator +
                        // "Song"; without one it is the item title alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadataText;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist
     * (possibly the same object) and the "PLAYLIST_MODE" preference, which getPlaylistMode reads
     * first. commit() writes synchronously before the toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // The preference file name is not specific to this activity, so any code that opens the
        // same file sees these modes.
        SharedPreferences prefs = getPlayerPrefs();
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
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through setRepeatMode rather
     * than a field, and the mode is stored as "REPEAT_MODE", which getRepeatMode reads on every
     * playlist load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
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
            showToast(message);
        }
    }

    // hands the loaded playlist to the service, keeping the service's current track and state
    private void syncPlaylistWithService(Playlist loaded)
    {
        // There are three cases. If the service holds exactly our playlist (per equals), only the
        // playback state is copied. If it holds one that matches neither ours nor the loaded one,
        // the method returns and the service keeps its own. Otherwise the loaded copy takes over,
        // with its current index moved onto the track the service is on.
        if (audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkState();
                // equals, not isSamePlaylist, tests for the exact playlist this activity holds;
                // the looser isSamePlaylist test comes next against the loaded copy.
                if (!current.equals(playlist))
                {
                    if (!current.isSamePlaylist(loaded))
                    {
                        return;
                    }

                    // The service's own index is kept only when it still points at the item the
                    // service is playing; otherwise the loaded copy is searched first by item and
                    // then by uri. Example: if the current item has moved and indexOf fails, a uri
                    // match still finds its new position.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 (nothing found, or no current item) leaves the loaded
                    // playlist's own current index unchanged.
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Playback state is copied in both the equals case and the matched case, so the
                // list shows the service's state on the new instance.
                loaded.playbackState = audioService.getState();
            }
            // Reached also when the service held no playlist at all; then the loaded copy is
            // handed over with no index or state adjustment.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * One listener serves both buttons; the callers tell them apart by the which argument, and the
     * cancel listener covers back-press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button only shows when playback is running and the service is on this playlist;
     * otherwise play shows, so exactly one of the two is visible when both views exist. Views are
     * looked up lazily because onStop does not clear these two.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String url)
    {
        // true unless the url is the last one recorded as bad
        if (url != null && !url.equals(lastBadHtml))
        {
            // A null url returns false, so items without a uri never start a network fetch.
            return true;
        }

        return false;
    }

    /**
     * First permission step for setting a sound on devices where WRITE_SETTINGS is not held: the
     * positive button opens the system write-settings screen for this package with request code
     * 50, and onActivityResult then continues with startRingtonePermissionFlow using the stored
     * pending values. Any other answer drops the request.
     */
    private void startSettingsPermissionFlow(final int requestCode, final int requestType)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                boolean showSetting = false;

                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // they don't want to grant us permission
                        showSetting = false;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // send us to our app's permission setting
                        showSetting = true;
                        break;
                    }

                    default:
                    {
                        showSetting = false;
                        break;
                    }
                }

                if (showSetting)
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                    startActivityForResult(intent, 50);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the control text color and tints play, pause and stop and colors the title and time
     * text. When the override is -1 and the toolbar theme attribute resolves to 0, textColor keeps
     * its previous value.
     */
    private void applyToolbarColor(int colorOverride)
    {
        // -1 means take the text color from the toolbar theme
        if (colorOverride != -1)
        {
            textColor = colorOverride;
        }
        else
        {
            int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (currentTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
            }
        }
        // accentColor starts as textColor and is replaced by the theme's secondary color when the
        // toolbar theme is found.
        accentColor = textColor;

        int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (currentTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), textColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(textColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(textColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the request and hands it to SetRingtoneService: external storage must be mounted,
     * the playlist must exist, the index must be valid, the item must not be a live stream, and a
     * device without telephony cannot take a ringtone (notification and alarm are still allowed).
     * Each failure shows a long toast instead.
     */
    private void setAsRingtone(int index, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants; every caller here passes one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist's folder and the sound type; its
                        // RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily; when the layout has none the text is silently dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a track by index. The playlist's current index is set first, the item is read from
     * the adapter, and nothing plays if there is no adapter or no item there. The playlist is
     * handed to the service with auto play off, then a PLAY intent with TRACK_INDEX starts the
     * track. Requires trackList from onCreate, because it is used without a null check.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);  // don't start playing yet
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;  // force title set from onReceive

                // The PLAY intent doubles as the bind intent when not yet bound; once bound, the
                // UI refresh happens immediately instead of in onServiceConnected.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }
    
    /**
     * Records the text in statusText before touching the view, so the state is kept even while no
     * title view is present.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException rather than returning a default.
     */
    private String getRingtoneTypeName(int type)
    {
        int strId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                strId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                strId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                strId = R.string.alarm_sound;
                break;
            }
            
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(strId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A skeleton playlist (fixed
     * path, automatic source, saved shuffle mode, repeat OFF, owner class name) is set as the
     * manager's current playlist before the EXPAND service starts with the four resource array ids
     * and the file name. SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON
     * file, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio55962_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55962/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio55962_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55962_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55962_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55962_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55962_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55962_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter once (this activity is both click and menu
     * listener) and afterwards only swapping its playlist, then restores the scroll position and
     * settles any pending auto play.
     */
    private void refreshTrackList()
    {
        if (trackList == null) return;

        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55962);
            trackList.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto play rules, with service and playlist both present: a stopped service plays the
        // requested track; a paused service plays it only when paused on another playlist; a
        // playing service is left alone. Without both present, the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (isThisPlaylist)
                    {
                        // leave playback state alone
                    }
                    else
                    {
                        playTrack(autoPlayTrack);
                    }
                }
                // Cleared even when nothing was started, so a playing or paused service does not
                // get this request later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (isThisPlaylist)
                    {
                        // leave playback state alone
                    }
                    else
                    {
                        playTrack(0);
                    }
                }
            }
            else
            {
                // Neither request is pending, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Player preferences shared by the shuffle and repeat helpers; MODE_PRIVATE keeps the file to
     * this app.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved "PLAYLIST_MODE" name, then the activity's playlist, then the
     * service, then SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException if the saved
     * string is not a constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }

    /**
     * Reads only the saved preference, defaulting to OFF; the playlist's own repeat mode is not
     * consulted.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getPlayerPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the index stored under "listIndex" in this activity's own preferences, 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    /**
     * Stores the first fully visible row, so returning puts that row at the top.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, and that is saved as 0. Also stores the playlist's playback state name and
     * current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1)
            {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Matching uses Playlist.isSamePlaylist, not instance identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Returns false whenever the service or the playlist is missing.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite only exists from API 23 (M); earlier releases grant WRITE_SETTINGS
     * at install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // System.settings.canWrite will be true if we have the WRITE_SETTINGS permission
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressRunning is set
     * so onCreateOptionsMenu can expand it once the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressRunning = refreshMenuItem == null;
    }

    /**
     * Collapses the action view and clears progressRunning, so a menu rebuilt later does not show
     * the spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Refreshes title, time and buttons only while the service is on this playlist. The title is
     * written only when trackTitleView is null, which playTrack and onStop arrange, and the
     * one-second progress polling is started while playback runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is set on the manager before SAVE starts, so the service has this instance to
     * write; the PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.SAVE", null, this, Radio55962_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55962_playlist.json");
        Radio55962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored before the track
     * is played and the play event logged.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55962");
    }

    /**
     * Builds the per-track context menu: the group id is the action and the item id is the track
     * index, which onContextItemSelected relies on. The track info entry (group 6) is added only
     * for a real item; ringtone also needs telephony; notification, alarm and share each follow
     * their flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same string is used as the toolbar title in onCreate.
        return getString(R.string.Radio55962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activities come from a resource array rather than being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * startSettingsPermissionFlow. If the permission is now held and a request is still pending,
     * the storage permission step continues; otherwise the request is dropped. Every code is still
     * passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // return from WRITE_SETTINGS permission
                if (canWriteSettings())
                {
                    // continue with the pending request
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    {
                        startRingtonePermissionFlow(pendingRequestCode, pendingRequestType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands over this playlist and starts its current index, or
     * 0 without a playlist; pause and stop act on whatever the service is playing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // getCurrentIndex may be -1 when no track was selected; that value is
                        // passed on unchanged.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio55962");
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                
                case R.id.prev:
                {
                    // With the service on this playlist the service moves to the previous track;
                    // otherwise only the local playlist's index changes and the list is redrawn,
                    // and nothing starts playing.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    break;
                }

                case R.id.next:
                {
                    // Same split as previous: service next while on this playlist, else a manual
                    // local advance with a redraw.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // The toggle reads getPlaylistMode, so a saved preference decides the current
                    // state ahead of the playlist's field.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                    // playlist's mode, or OFF when there is no playlist or no mode.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id is the action, as set in
     * onCreateItemContextMenu. An id of -1 carries no track and goes to the base class. Every group
     * handled here returns true, even when it ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 2:
            case 3:
            case 1:
            {
                // is this kind of sound enabled?
                boolean denied = false;
                // The flags are checked again because the menu was built earlier; a disallowed
                // sound type does nothing but still reports the item handled.
                switch (item.getGroupId())
                {
                    case 1:
                    {
                        denied = !ringtoneAllowed;
                        break;
                    }

                    case 2:
                    {
                        denied = !notificationAllowed;
                        break;
                    }

                    case 3:
                    {
                        denied = !alarmAllowed;
                        break;
                    }
                }

                if (denied) break;

                boolean needsWriteSetting = false;

                // Without WRITE_SETTINGS the flow starts at the settings screen and reaches the
                // storage step through onActivityResult; with it, the storage step starts at once.
                // The request code is the group id: 1, 2 or 3.
                if (((item.getGroupId() == 1) || (item.getGroupId() == 2) || (item.getGroupId() == 3)) && !canWriteSettings())
                {
                    needsWriteSetting = true;
                }

                if (needsWriteSetting)
                {
                    int requestCode = -1;
                    switch (item.getGroupId())
                    {
                        case 1:
                        {
                            requestCode = 1;
                            break;
                        }

                        case 2:
                        {
                            requestCode = 2;
                            break;
                        }

                        case 3:
                        {
                            requestCode = 3;
                            break;
                        }
                    }

                    startSettingsPermissionFlow(requestCode, index);
                }
                else
                {
                    int requestCode = -1;
                    switch (item.getGroupId())
                    {
                        case 1:
                        {
                            requestCode = 1;
                            break;
                        }

                        case 2:
                        {
                            requestCode = 2;
                            break;
                        }

                        case 3:
                        {
                            requestCode = 3;
                            break;
                        }
                    }

                    startRingtonePermissionFlow(requestCode, index);
                }

                break;
            }

            case 4:
            {
                // share
                if (shareAllowed)
                {
                    // Share builds a plain-text ACTION_SEND from getListeningText; an empty text
                    // falls back to listening_to with the app name for themeId.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String postTitle = getListeningText(audioItem);
                            if (postTitle.length() == 0)
                            {
                                postTitle = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postTitle);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 11:
            {
                // download
                if (playlist != null)
                {
                    // Download-and-play: the item must be downloadable and not a live stream, and
                    // the download carries a PendingIntent that starts playing this track.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // enqueue it for download
                        int reqId = IdGenerator.next();

                        // The request id comes from IdGenerator; PendingIntent equality ignores
                        // extras, so distinct request codes keep one track's PendingIntent from
                        // matching another's.
                        Playlist pl = playlist;
                        String title = audioItem.title;

                        // create the intent to play the track
                        Intent startAudio = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the track index, player type 3, the playlist id
                        // when known, the manager action prefix and the title when non-empty.
                        startAudio.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                        startAudio.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                        {
                            startAudio.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", pl.id);
                        }
                        startAudio.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55962_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            startAudio.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        // add a lazy-loading callback
                        Intent loadIntent = Radio55962_PlaylistManager.createLoadIntent(this, "Radio55962_playlist.json");
                        // A second PendingIntent, for the manager's load intent on the same JSON
                        // file, rides inside the play intent under a separate id.
                        int loadId = IdGenerator.next();
                        startAudio.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadId, loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, reqId, startAudio, 0);
                        if (autoplayIntent != null)
                        {
                            // try to queue the track
                            if (audioCacheService != null)
                            {
                                // The bound cache service is called directly; without it the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // same PendingIntent.
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio55962");
                        }
                        else
                        {
                            // getService returned null, so neither the download nor the play
                            // request is sent.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    // Plain download: the same item checks as above, but AUTOPLAY is false and no
                    // play intent is attached.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        Intent intent = null;
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 18:
            {
                // un-skip
                if (audioService != null && playlist != null)
                {
                    // Only the service's current track on this playlist gets playback reset;
                    // stopPlayback runs before its cache status goes back to NONE.
                    boolean resetPlayback = false;
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Un-skipping the track the service is on resets playback. Any other track
                    // only has its cache entry set back to NONE.
                    if (currentPlaylist && playlist.isCurrentIndex(index))
                    {
                        resetPlayback = true;
                    }

                    boolean updated = false;
                    if (resetPlayback)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                        updated = true;
                    }

                    // The list is redrawn only when a status actually changed.
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the chosen track through playTrack and log the same
                // event as a row click.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55962");
                break;
            }

            case 16:
            {
                // pause current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Pause only applies when the chosen row is the current track of the playlist
                    // the service is playing; otherwise nothing is sent.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);  // don't start playing yet
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17:
            {
                // stop current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Stop follows the same rule as pause: only the current track of the service's
                    // playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);  // don't start playing yet
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 19:
            {
                // delete
                if (playlist != null)
                {
                    // Delete goes to the bound cache service, or as a DELETE intent with the
                    // item's uri when not bound.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case 6:
            {
                // show track info dialog
                if (playlist != null)
                {
                    // Only remembers the item and opens progress dialog 3; onPrepareDialog starts
                    // the fetch that later fills dialog 2.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            default:
                // Groups not listed fall through to the base class, and only that path may return
                // false.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager must exist before onStart registers the receivers with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio55962_activity_title);

        // The controls are inflated from a ViewStub; an inflated id of NO_ID keeps the id from
        // radio_controls' own root, and the stub is hidden if inflation returns nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // and now add our own listeners
        playButton = (ImageButton)findViewById(R.id.play);
        // Only play, pause and stop get this activity as click listener here; prev, next and the
        // indicators reach onClick only if something else wires them.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, since it is used without a null check here and in
        // later methods.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on each change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppTheme.getThemeId(this);
        }

        boolean restoringTrackInfo = false;

        // A restored state brings back the dialog contents and the spinner and refresh flags; a
        // non-null pending item also counts as restoring track info, which changes the load age
        // below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is written before any playlist or service is available, so
                // the screen shows the old status until a broadcast replaces it.
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh start, so rotating the device does not start the requested
            // track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file, otherwise it
        // is built directly from the resource arrays; when the manager is busy, this screen waits
        // for its broadcasts.
        if (!Radio55962_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55962_track_types, R.array.Radio55962_track_files);
            if (playlistExpandable)
            {
                // needsRefresh keeps the refresh item in the menu. The age limit is one day
                // (1000*60*60*24 = 86,400,000 ms), or 0 while track info is shown or restored.
                needsRefresh = true;

                // reload immediately when restoring track info, otherwise accept a day-old playlist
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else
            {
                // A playlist that needs no expansion is built in place from the four resource
                // arrays with the saved shuffle mode and repeat OFF, and the list is filled
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55962/radio_playlist_15";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio55962_track_files,
                        R.array.Radio55962_track_titles,
                        R.array.Radio55962_track_descriptions,
                        R.array.Radio55962_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                this.playlist = filled.build();
                refreshTrackList();
            }
        }
        else
        {
            // a task is already running
            if (savedInstanceState == null)
            {
                // Only recomputed on a fresh start; after recreation the saved flags already hold
                // these values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio55962_track_types, R.array.Radio55962_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio55962_PlaylistManager.isExpanding(this))
            {
                // An expansion already in progress shows the spinner, which the EXPANDED or ERROR
                // broadcast hides later.
                showRefreshAction();
            }
        }

        // volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Volume keys are pointed at STREAM_MUSIC before this, so they change media volume while
        // this screen is in front.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can be null, hence the check before reading the rotation.
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // Uses the toolbar theme's text color until onToolbarSwatchReady supplies an override.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while the info
     * is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {

            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only does work when a task is running; removeDialog discards
                        // the managed dialog so the next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the menu here
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated before share and refresh are adjusted, because both adjustments
        // look items up in it.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share is always shown as an action with the black share icon; when
                // showShareAction is false the item is removed.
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

        // With needsRefresh the item reference is kept for the spinner, and a deferred
        // progressRunning request is applied now that the item exists.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and a true flag are passed on to the base class's own menu handling.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The task is cancelled so its callback cannot show a dialog for a finished activity, and
        // the service reference is dropped.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled decides whether the base class also sees the item; the shuffle items set it false
     * after applying the mode, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio55962.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list contents.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio55962");
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            }

            // The repeat items only take effect with a playlist; without one they go to the base
            // class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String postTitle = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the current item's uri when remote. Without a service
                // track it uses the playlist's current item; an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        postTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (postTitle.length() > 0) {
                            postTitle += " ";
                        }
                        postTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    postTitle = getListeningText(playlist.getCurrentItem());
                }

                if (postTitle.length() == 0) {
                    String appTitle = AppTheme.getAppName(this, themeId);
                    postTitle = getString(R.string.listening_to, appTitle);
                }

                final String finalPostTitle = postTitle;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, finalPostTitle);
                startActivity(intent);

                break;
            }

            case R.id.goto_current_track: {
                // This screen has no jump-to-track behavior; the item only shows the
                // no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        wasRetained = false;
    }

    // fills in the track info dialog, or starts fetching the info
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Case 2 fills the info dialog; case 3 starts the right info task for pendingAudioItem.
        // This runs on every showDialog, not only on creation.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each of artist, album, year, stream status and description shows its heading,
                // divider and text only when the text is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // A missing or empty title falls back to track_has_no_title.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // scrollTo is posted so it runs after the dialog has laid out its
                                // new text.
                                sv.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                final AudioItem item = this.pendingAudioItem;
                if (item != null)
                {
                    // Live streams fetch stream metadata unless the uri is the one recorded as
                    // bad, in which case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingAudioItem = item;  // used in Radio55962_TrackInfoCallback
                            // The callback gets this activity and the item; pendingTask is stored
                            // so cancelling the progress dialog or onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(new Radio55962_TrackInfoCallback(Radio55962.this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingAudioItem = item;  // used in Radio55962_TrackInfoCallback
                        TrackInfoTask task;
                        Radio55962_TrackInfoCallback callback = new Radio55962_TrackInfoCallback(Radio55962.this, item);
                        // Asset items are opened as "folder/filename" when the playlist has a
                        // non-empty folder, otherwise by file name alone; local files get a
                        // LocalInfoTask with their uri.
                        if (item.isAsset())
                        {
                            task = new AssetInfoTask(callback);
                            pendingTask = task;

                            AssetManager am = getAssets();

                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String assetName;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + filename;
                                }
                                else
                                {
                                    assetName = filename;
                                }

                                // get the AssetFileDescriptor and pass it to the info task
                                AssetFileDescriptor afd = am.openFd(assetName);
                                // The descriptor from openFd is passed to the task in a
                                // one-element array.
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset still opens dialog 2 with the title and a
                                // not-available description, posted so dialog 3 is removed first.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    final String trackTitle = item.title;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            String title = trackTitle;

                                            trackInfoTitle = title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = getString(R.string.track_description_not_available);

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            task = new LocalInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after a cancel, dialog 3 is removed on a
                    // later pass of the message loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                // nothing to fetch
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Codes 1, 2 and 3 finish a sound request with the stored track index when the first result is
     * granted; a denial or an empty result array does nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case 4:
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, so a request lasts only one permission round.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // reload or expand the playlist depending on what the manager last did
        if (playlistExpandable)
        {
            // Only expandable playlists react: EXPANDED runs expansion again, SAVED reloads the
            // file with a one-day age limit, and other statuses do nothing.
            AdManager.refresh();

            PlaylistStatus checkStatus = Radio55962_PlaylistManager.readStatus(this);
            if (checkStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (checkStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being kept across a configuration change; onPause clears it.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // A pending item is saved only when one exists; onCreate then counts it as a track info
        // restore.
        super.onSaveInstanceState(savedInstanceState);
        AudioItem item = pendingAudioItem;
        if (item != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Play mode is read again each start so a changed preference takes effect without
        // recreating the screen.
        streamType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            // bind to the service
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 go with the bind intent.
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so the pairs stay balanced.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs with whatever service reference is held; the connection callback refreshes again
        // once the bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes of the file are not started together.
        if (playlistExpandable)
        {
            if (!Radio55962_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // stop cache sync
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService only runs for a completed bind; both flags are then cleared so onStart
        // binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again, and the title is rewritten, after
        // the next start.
        trackTitleView = null;
        progressBar = null;

        // Collapses the spinner; a running expansion shows it again through onCreate or a
        // broadcast.
        hideRefreshAction();
    }

    /**
     * A real override color also paints the music controls' background. The swatch's accent
     * parameter hides the accentColor field and becomes the text color override for
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int colorOverride, int accentColor)
    {
        if (colorOverride != -1)
        {
            toolbarColor = colorOverride;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main must provide the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; both actions are received but nothing is
     * changed here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    /**
     * Applies results from the playlist manager: loaded and expanded playlists replace the current
     * one and are synced with the service, a failed load falls back to expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;
            boolean isPlayingThis;

            if ("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or the same playlist as the old one, and only then does the service get the new
                // instance below.
                isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every load takes repeat from getRepeatMode and shuffle from getPlaylistMode, so
                // any mode stored in the file is replaced.
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio55962_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
        
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = shuffleMode;
        
                    // The sync runs before the list refresh, so the adapter shows the index and
                    // state copied from the service.
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    // save it
                    savePlaylist();

                    // The loaded playlist was already written back by savePlaylist just above,
                    // carrying the modes applied here.
                    if (isPlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist starts the time text blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Paused) && (blinkTimer != null))
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // the file couldn't be loaded
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except no save here, because the expand request already
                // asked the manager to save.
                isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio55962_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
        
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = shuffleMode;
        
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    if (isPlayingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager returned no playlist, so the spinner never stays on
                // after this broadcast.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must hold a PlaylistStatus name, because valueOf throws
                // IllegalArgumentException for any other string. Only a failed expansion stops the
                // spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts; everything is ignored unless the service is on
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            AudioService.PlaybackState state;

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or not a PlaybackState name, so the service
                // must always send one.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Stopped:
                    {
                        // Stopped resets the seek bar, time and buttons, stops the blink and
                        // clears the title unless it already shows no_track.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar)Radio55962.this.findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            // clear the title unless it shows the no-track text
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the now-playing text and the pause button straight away,
                    // before audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // updatePlaybackUi also starts the one-second progress polling, so
                        // position keeps moving between POSITION_CHANGED broadcasts.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused starts the blink; the other states stop it and leave the time
                        // visible.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, shown as the zero time.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // player has updated the title text
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped unless the title already shows no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        // playback is stopped; don't use the now playing text
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String errorText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * This background pass brings the cache entries in line with the playlist and playback. It
     * checks downloaded and on-device files, starts queued downloads when allowed, and marks the
     * current item as streaming, playing or paused. It returns Boolean true when the list must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list this task reads; it must be set before
         * the task runs, since every step dereferences it.
         */
        Radio55962 activity;

        /**
         * Runs off the UI thread; the loop checks isCancelled on each item so a cancel from onStop
         * stops it between items.
         */
        protected Object doInBackground(Object[] arguments)
        {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both values are read once per pass, so a storage or network change mid-pass is
                // seen on the next one.
                boolean storageMounted = isStorageMounted();
                boolean canDownload = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent only matters when thisPlaylist is true, so the placeholder item
                    // used for other playlists never decides anything.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                boolean fileExists = false;

                                // An on-device entry loses that mark whenever fileExists ends false.
                                if (cacheItem.cached)
                                {
                                    // On-device only counts when storage is mounted and a
                                    // non-empty fileName exists in the cache directory. Example:
                                    // an entry marked cached whose file was deleted gets
                                    // setOnDevice false and a redraw.
                                    if (storageMounted)
                                    {
                                        fileExists = true;
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                        {
                                            fileExists = false;
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry is marked on device when its file is found and
                                    // goes back to NONE when it is not. Either way the list is
                                    // redrawn.
                                    if (storageMounted)
                                    {
                                        // Same file test as above; a found file marks the entry on
                                        // device, a missing one sends it back to NONE.
                                        fileExists = true;
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                        {
                                            fileExists = false;
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are started only while NetworkState.isConnected()
                                // is true.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // same checks as context menu
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Uses the same downloadable and not-live checks as the
                                        // context menu download actions.
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on an item that is no longer
                                    // current, or on another playlist, becomes STOPPED.
                                    if (!thisPlaylist || !isCurrent)
                                    {
                                        // the item is no longer the one being played
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current item is marked on every pass while playing or paused, so
                            // each such pass asks for a redraw.
                            if (thisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Streaming versus local playback picks STREAMING or PLAYING.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no playing, paused or queued
                    // states are changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                boolean fileExists = false;

                                if (cacheItem.cached)
                                {
                                    if (storageMounted)
                                    {
                                        fileExists = true;
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                        {
                                            fileExists = false;
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted)
                                    {
                                        fileExists = true;
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())
                                        {
                                            fileExists = false;
                                        }
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returned as a boxed Boolean, because the raw AsyncTask type works with Object.
            return refreshList;
        }

        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        protected void onPostExecute(Object returnValue)
        {
            final boolean refreshList = (Boolean)returnValue;
            if (!isCancelled() && refreshList)
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
