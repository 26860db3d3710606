/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * list is either built directly from resource arrays or loaded and expanded by the playlist
 * manager service, whose replies come back as local broadcasts to PlaylistManagerReceiver.
 * Playback state reaches the screen through AudioServiceReceiver broadcasts and a once-a-second
 * polling runnable, which update the title, time, seek bar and play/pause buttons. The playlist
 * field is shared with the service: it is handed over on play and sync, and adopted from the
 * service when both describe the same list. A row's context menu offers track info (a progress
 * dialog that starts a background lookup and then a popup), sharing, download actions and setting
 * the track as a ringtone, notification or alarm sound after a write-settings and storage
 * permission chain. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them.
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

public class Radio55972 extends MivorioActivity implements View.OnClickListener,
                                                PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Bundle key for statusText, written in onSaveInstanceState and passed back to setTrackTitle
     * in onCreate so the title line survives recreation.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * The list scroll position, saved by savePlaybackState into getPreferences() and read by
     * updateAdapter to scroll back to the same row.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    /**
     * Holds playlist.playbackState.name(); savePlaybackState writes it together with the current
     * track index under the key below.
     */
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * The keys from here to PLAYLIST_IS_EXPANDABLE are Bundle keys; onSaveInstanceState writes
     * each one and onCreate reads it back, so a renamed key loses that value across recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_TRACK_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_SCROLL = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the getPrefs() file; each stores an enum constant's name() and is read back with
     * valueOf, so the stored text must match a constant exactly.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name given to the playlist manager for load, save and expand requests, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio55972_playlist.json";

    /**
     * Ids for the managed dialogs; showDialog calls onCreateDialog the first time and
     * onPrepareDialog on every show, and removeDialog drops the cached instance.
     */
    private static final int DIALOG_POPUP_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the row context menu. The first three also serve as permission request codes
     * in setRingtoneWithPermission, so onRequestPermissionsResult can map a code back to the
     * ringtone type.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_FIRST_IN_QUEUE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CHECKBOX = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SKIP_TO = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * The list shown by the adapter. It can be swapped for the service's own instance when both
     * are the same playlist, so checks against the service compare with isSamePlaylist rather than
     * by identity.
     */
    private Playlist playlist;
    /**
     * As an int, 0xFFFFFFFF equals -1, so the check in onCreate replaces it with
     * AppTheme.getThemeId on each new instance.
     */
    private int defaultTextColor = 0xFFFFFFFF;

    /**
     * The menu group and row of a ringtone action waiting for a permission answer; -1 in either
     * means nothing is pending, and every answer path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Filled from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Set when the service connection is established and set to null in onDestroy; nearly every
     * use checks it for null because playback controls can be hit before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * One Toast kept and reused by showToast, so quick repeated mode changes replace the text
     * shown instead of queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * These views are looked up lazily with findViewById and cached; onStop and playTrack null
     * some of them so the next use finds the current view again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field means it is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private int textColor = 0xDFFFFFFF, toolbarTextColor = 0xDFFFFFFF;
    /**
     * The popup's content view, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Remember the position of the scroller for the track info popup.
     */
    int trackInfoScrollY;

    /**
     * Popup contents filled by showTrackInfo or restored from the Bundle; onPrepareDialog hides
     * the heading, line and text of any entry that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * AudioItem we are getting track info for.
     * This exists so we can cancel the track info task if requested.
     */
    AudioItem pendingTrackItem;

    /**
     * The lookup currently running for the popup; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTrackTask;

    /**
     * URI of the last live stream whose lookup returned null; isNewTrackHtml compares against it
     * so that stream is not looked up again. It is volatile so a write on one thread is visible on
     * another.
     */
    volatile String lastBadTrackHtml;

    /**
     * serviceBound turns true only when the connection arrives; serviceStarted turns true when a
     * bind is requested, so onStart does not bind again while the first request is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These gate the row context menu and onContextItemSelected; of the four, only share starts as
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    /**
     * playlistExpandable means the list comes from the playlist manager; autoPlayPending asks for
     * track 0 to start once service and list are both ready.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private boolean timeBlinkOn = false;

    /**
     * Created with the activity on its thread, so runnables posted from task callbacks run there
     * and can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Row to start from the launching intent's "AutoPlayTrack" extra, or -1; onServiceConnected or
     * updateAdapter consumes it, whichever runs when both service and playlist exist.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background task that reconciles the cache state of the playlist items.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Null until onCreateOptionsMenu finds it, and also when the menu has no refresh item; the
     * spinner methods check for this.
     */
    private MenuItem refreshMenuItem;

    /**
     * needRefreshAction decides whether the refresh item stays in the menu; refreshSpinning
     * records a spinner start asked for before that item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    boolean showingTrackInfo;

    private int toolbarColor;
    /**
     * The last text handed to setTrackTitle; receivers compare it with the no_track string to
     * decide whether to clear the title.
     */
    private String statusText;

    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * This handler will blink the track time indicator while the episode is paused.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text between visible and invisible; starting from false the
            // first tick hides it and the next shows it. The tick rate lives in BlinkTimer.
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Only flipped when the view exists, so the phase stays put until the view is
                // found.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the service position once per run and reposts itself 1000 ms later while the
            // service is playing, so the loop ends by itself on pause or stop and refreshPlayerUi
            // starts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time reads 0:00 instead
                    // of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The repost goes through the seek bar here and through the time view in the
                    // other branch; either view's post queue runs it on the UI thread.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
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

    private String buildTrackTitle(AudioItem item)
    {
        // Builds "title (artist, album, year)" with only the present parts. Example: title "Song",
        // artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item adds a space and
        // its URI; with no title the URI alone is used. The result is wrapped in the listening_to
        // string.
        String title = "";
        if (item != null)
        {
            title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (gotArtist || gotAlbum || gotYear)
                {
                    title += " (";
                    if (gotArtist)
                    {
                        title += artist;

                        if (gotAlbum)
                        {
                            title += ", " + album;
                        }

                        if (gotYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (gotAlbum)
                    {
                        title += album;

                        if (gotYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (gotYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // For remote items the URI is appended so shared text points at the source.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else
            {
                // With an empty title the URI becomes the title; if the URI is empty too,
                // listening_to is formatted with an empty string.
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceRef; get() can yield null, which is why
            // the code below checks audioService before using it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            // The UI is refreshed before the playlist checks below so the controls reflect
            // whatever the service is already doing.
            refreshPlayerUi();

            // A paused service on this list restarts the blinking time that shows the pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // If the service already has a non-empty list that is the same playlist, its
                // instance is adopted so the index and state follow what is playing. If it has
                // none or an empty one, ours is handed over. A different non-empty list is left
                // alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play runs here because only now are both service and playlist
                // available; an explicit track wins over the track-0 request, and both flags are
                // cleared.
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

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceConnection cacheConnectionHolder;

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder audioCacheBinder = (ServiceBinder) service;
            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService) audioCacheBinder.serviceRef.get();
            cacheServiceBound = true;

            // The cache index and playlist cache names are set as soon as the service connects.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55972_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    private void setRingtoneWithPermission(int ringtoneType, int track)
    {
        // The type and track are stored first because the permission answer arrives later in a
        // separate callback that reads them back.
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = track;

        // Without storage permission the request is made with the menu group as request code; with
        // it, the ringtone is set at once and the pending values are cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user, then request the permission after they have read it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The stored group doubles as request code so
                                                  // onRequestPermissionsResult knows which type to
                                                  // set.
                                                  ActivityCompat.requestPermissions(Radio55972.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionType);
                                                  break;

                                              // Cancel, or any other button, drops the pending
                                              // action so a later permission result has nothing to
                                              // act on.
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  });
            }
            else
            {
                // No explanation needed, we can request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Permission is granted, go ahead and set the ringtone.
            switch (ringtoneType)
            {
                // Each menu group maps to one RingtoneManager type; any other value sets nothing.
                case MENU_GROUP_SET_RINGTONE:
                    setRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared here because no permission callback will follow on this path.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved playlist file, passing the maximum
        // age in milliseconds; the LOADED or NOT_LOADED broadcast is handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.LOAD", null, this,
                Radio55972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        // Used for streams and failed lookups: with no tag values the popup shows only title,
        // stream details and description.
        showTrackInfo(item, result, null, "", "", "");
    }

    // A file's tags give the title, when it has one, and the album, artist and year.
    private void showTrackInfo(final AudioItem item, final StreamMetadata result, final String title, final String album, final String artist, final String year)
    {
        // Clearing these first means cancelling the progress dialog after a result has arrived no
        // longer finds a task to cancel.
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // Posted to the handler because callers include task callbacks; the dialog and string
            // work then runs on the activity's thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so its next show builds
                    // a fresh one and starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String NL = System.getProperty("line.separator");

                    // Stream metadata that is non-null and not the empty instance gives a title of
                    // the item title, a blank line and the current song title, plus a five-line
                    // block: online or offline, listeners, peak, max and bitrate.
                    if (result != null && result != StreamMetadata.empty())
                    {
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                item.title + NL + NL + result.getSongTitle() : item.title;

                        // A nonzero status counts as online.
                        String online = getString((result.status != 0) ?
                                                          R.string.metadata_status_online : R.string.metadata_status_offline);

                        String listeners =
                                getString(R.string.metadata_current_listeners,
                                                 result.currentListeners, result.uniqueListeners);

                        String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                                 result.peakListeners);

                        String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                                 result.maxListeners);

                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        String shoutcast = online + NL +
                                listeners + NL +
                                peakListeners + NL +
                                maxListeners + NL +
                                bitrate;
                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        // Without stream data the tag title is used when present, otherwise the
                        // item's own title.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty ones, as for a stream, make the popup hide the artist, album and year
                    // rows.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the popup from
                    // these fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_POPUP_TRACK_INFO);

                    // The label records whether the URI differs from the last stream whose lookup
                    // returned null.
                    Analytics.logEvent(getActivityTypeForAnalytics(),"Show Track Info",(isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    private boolean isNewTrackHtml(String url)
    {
        // False for a null URI or one equal to the remembered one; true for anything else,
        // including when nothing is remembered.
        return url != null && !url.equals(lastBadTrackHtml);
    }

    /**
     * Hands the playlist to the audio service, carrying over the service's current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless the service and the new list exist. When the service holds a list
        // that is not this object but is the same playlist, the new list takes over the service's
        // current track; a service list that is a different playlist stops the handover.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // If the service's list is our own object no index work is needed; only the
                // playback state is copied below.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only if it points at the service's
                    // current item. Otherwise the item is found in the new list by identity, then
                    // by URI. Example: index 3 holds "b" but the service plays "a"; "a" is looked
                    // up and, if at 5, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the adapter shows the right row as playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // The list is handed over even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startTimeBlink()
    {
        // Blinking marks the paused state.
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    private void stopTimeBlink()
    {
        // Stopping also forces the time visible, so it is not left hidden mid-blink.
        if (blinkHandler != null && timeCurrentView != null)
        {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives nothing useful yet; onReceive has no body.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles playback broadcasts from the audio service: state changes drive buttons,
            // title and time; position updates the seek bar and time; now-playing text and errors
            // go to the title line.
            String action = intent.getAction();

            // Broadcasts are dropped while the service plays a different playlist, so another
            // screen's playback does not change this one.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must be an
                // exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the new title and pause button and resets time and
                        // progress, since the previous track's position no longer applies.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControlButtons(false);

                        stopTimeBlink();

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes the UI, which also restarts the progress loop.
                        refreshPlayerUi();

                        updateControlButtons(true);

                        stopTimeBlink();

                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updateControlButtons(false);

                        startTimeBlink();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");

                // A non-empty text arriving after the service already stopped is replaced by an
                // empty title, unless the title shows no_track; an empty or missing text shows
                // no_track.
                if (status != null && status.length() != 0)
                {
                    // We are already stopped (after error etc) so don't show the stop message
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }
                else
                {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title.
                String errorText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone outcomes are received but nothing is done with them.
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles playlist manager replies: a loaded or expanded list replaces the current one
            // and is synced with the service; a failed load starts an expansion; expansion errors
            // stop the spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. A null service list counts as same; no service counts as
                // not same.
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat and shuffle modes are applied over the loaded list so the
                // user's choice wins over what the file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio55972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Order matters: the service is synced first so the new list carries the
                    // service's current track before the adapter shows it and before it is saved.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    // When the old list matched, the new list is also forced into the service.
                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // Restarts the blinking time if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded so expand it again.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as a load, except the list is not saved here, since the expand request
                // asks the manager to save, and the spinner stops even when no playlist came back.
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio55972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusType = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusType != null)
                {
                    // valueOf throws for an unknown name, so STATUS must be an exact PlaylistStatus
                    // constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusType);
                    switch  (status)
                    {
                        // Save and load errors change nothing here; only an expansion error stops
                        // the spinner.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This task updates the cache state of the playlist items in the background.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Reconciles each row's cache entry with reality in the background and reports whether
            // anything changed, so onPostExecute redraws only when needed.
            boolean update = false;

            if (playlist != null && audioCacheService != null)
            {
                // Storage and network are checked once per run, not per row.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean connected = NetworkState.isConnected();

                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // current marks the row the service is on, but only when the service plays
                    // this playlist; otherwise the comparison is made against AudioItem.empty().
                    boolean same = playlist.isSamePlaylist(audioPlaylist);
                    AudioItem currentItem = same ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop tests isCancelled on each step so onStop's cancel ends it early.
                    for (int i=0; i<size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // A kept item stays cached only when storage is mounted and a non-empty
                                // fileName names an existing file. Otherwise it is marked not
                                // cached.
                                if (cacheItem.cached)
                                {
                                    boolean contentPresent = false;
                                    if (storageMounted)
                                    {
                                        contentPresent = (audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()));
                                    }

                                    if (!contentPresent)
                                    {
                                        audioCacheService.setOnDevice(url, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted)
                                    {
                                        boolean contentPresent = (audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()));
                                        if (contentPresent)
                                        {
                                            audioCacheService.setOnDevice(url, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }

                                // Handle other states than DOWNLOADED or NONE
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only with a network connection,
                                // and only for downloadable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!same || !current)
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // For the service's current row the cache state mirrors playback:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service changes nothing here.
                            if (same && current)
                            {
                                // The service is on this track, so mirror its playback state
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    update = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    update = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file presence is reconciled; queued downloads and
                    // playback marks are left unchanged.
                    int size = playlist.size();
                    for (int i=0; i<size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    boolean contentPresent = false;
                                    if (storageMounted)
                                    {
                                        contentPresent = (audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()));
                                    }

                                    if (!contentPresent)
                                    {
                                        audioCacheService.setOnDevice(url, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted)
                                    {
                                        boolean contentPresent = (audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()));
                                        if (contentPresent)
                                        {
                                            audioCacheService.setOnDevice(url, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }
                            }
                        }
                    }

                }
            }

            // Boxed because the raw AsyncTask passes results as Object.
            return Boolean.valueOf(update);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The adapter is refreshed only if the task was not cancelled and something changed.
            Boolean update = (Boolean) o;

            if (!isCancelled() && update)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55972");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added item's id is the row position, so onContextItemSelected knows which row it
        // applies to. The header uses the item's title, or a generic title if the row has no item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone; hasTelephony treats a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position set in onCreateItemContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();

        // A -1 id means the item did not come from a row and goes to the superclass.
        if (position != -1)
        {
            int group = item.getGroupId();

            // Track info is handled apart from the switch; every other group is dispatched there.
            if (group != MENU_GROUP_TRACK_INFO)
            {
                switch (group)
                {
                    case MENU_GROUP_SET_RINGTONE:
                        if (ringtoneAllowed)
                        {
                            // A two-step chain: if system settings cannot be written, the settings
                            // screen is requested first and onActivityResult continues; otherwise
                            // the storage permission step follows.
                            if (canWriteSettings())
                            {
                                setRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_SET_NOTIFICATION:
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATION, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, position);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_SET_ALARM:
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                setRingtoneWithPermission(MENU_GROUP_SET_ALARM, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, position);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_SHARE:
                    {
                        // Shares the built track title as plain text; a missing playlist or row
                        // gives an error toast instead, and nothing returns true.
                        if (shareAllowed)
                        {
                            Intent share = null;
                            int errorRes = 0;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String title = buildTrackTitle(audioItem);

                                    // Falls back to listening_to with the app name when the built
                                    // title is empty.
                                    if (title.length() == 0)
                                    {
                                        title = getString(R.string.listening_to, AppTheme.getAppName(this, defaultTextColor));
                                    }

                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, title);
                                }
                                else
                                {
                                    errorRes = R.string.error_could_not_get_selected_item;
                                }
                            }
                            else
                            {
                                errorRes = R.string.error_no_playlist;
                            }

                            if (share != null)
                            {
                                startActivity(share);
                                return true;
                            }
                            else if (errorRes != 0)
                            {
                                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            }
                        }

                        break;
                    }

                    case MENU_GROUP_FIRST_IN_QUEUE:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            // Queues the row's download at top priority and hands the cache
                            // service a PendingIntent that plays the row once the download is
                            // ready. Live streams and non-downloadable items fall through.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // A fresh request code keeps this PendingIntent distinct:
                                // PendingIntent matching ignores extras, so reusing a code with
                                // the same action and class would reuse an older intent's extras.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The playlist id and manager prefix let the service locate this
                                // list when the PendingIntent fires.
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55972_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio55972_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // A nested PendingIntent lets the service reload the saved
                                // playlist file if it needs it.
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (startIntent != null)
                                {
                                    // Queue the download for highest priority and start it
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, startIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", startIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio55972");
                                    return true;
                                }

                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }

                        break;
                    }

                    case MENU_GROUP_DOWNLOAD:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Starts a plain download with auto-play off, directly or through
                                // a DOWNLOAD intent when the cache service is not bound.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }

                        break;
                    }

                    case MENU_GROUP_CANCEL:
                    {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }

                        break;
                    }

                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_PLAY_CHECKBOX:
                        // Both play groups start the row directly.
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio55972");
                        return true;

                    case MENU_GROUP_PAUSE:
                        // Pause and stop act only on the row this playlist has as current and only
                        // when the service plays this list; otherwise the selection falls through
                        // and returns true with no action.
                        if (audioService != null && playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }

                        break;

                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }

                        break;

                    case MENU_GROUP_SKIP_TO:
                    {
                        if (audioService != null && playlist != null)
                        {
                            // Skipping the row the service is playing stops playback first; in
                            // either case the row's cache state returns to NONE and the list is
                            // redrawn.
                            boolean forceUpdate = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                                }

                                forceUpdate = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                                forceUpdate = true;
                            }

                            if (forceUpdate)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                    case MENU_GROUP_DELETE_DOWNLOAD:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Deletes the row's cached download, directly or through a DELETE
                                // intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.delete(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }

                    default:
                        // Unknown groups go to the superclass.
                        return super.onContextItemSelected(item);
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        boolean live = audioItem.type.isLiveStream();
                        // Stores the row and shows the progress dialog; onPrepareDialog picks up
                        // pendingTrackItem and starts the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }

            // Any row action reached here counts as handled, even one that did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            // Play hands our playlist to the service and starts it at the current index, or 0 when
            // there is no list.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio55972");
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop go to the service whichever list it is playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local current index moves and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        // The mode is set on both our list and the service's list, which can be different objects,
        // then saved by name so getPlaylistMode returns it later.
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
        }

        if (audioService != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                serviceList.shuffleMode = playlistMode;
            }
        }

        SharedPreferences.Editor edit = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // read.
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of preference: the saved name, then our list's mode, then the service's mode, then
        // SEQUENTIAL. valueOf throws if the saved text is not a ShuffleMode name.
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String savedMode = prefs.getString(PLAYLIST_MODE, null);
            if (savedMode != null)
            {
                playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Only the saved name or OFF; unlike shuffle, neither list is consulted.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(REPEAT_MODE, null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service gets the mode through its setter, and our list through the field.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences.Editor edit = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created once with empty text and reused; later calls only change the text and show
            // it again.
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void savePlaylist()
    {
        // The list is passed through the manager's static current-playlist slot before the SAVE
        // intent, so the service saves this list.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.SAVE", null, this,
                Radio55972_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio55972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean playing = false;

        // False when either side is missing; otherwise it is the list's isSamePlaylist test
        // against the service's list.
        if (audioService != null && playlist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(audioPlaylist);
        }

        return playing;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtoneOfType(int track, int type)
    {
        // Checks in order: storage mounted, a playlist, a valid row, not a live stream, and a
        // phone for the ringtone type. The first failure shows its toast; passing all starts
        // SetRingtoneService with the item, folder and type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Check if we have phone
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                    // Returns after either the toast or the service start so the error toasts
                    // below are not shown too.
                    return;
                }
                else
                {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String name = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText)
    {
        // The view is looked up on first use and reused after that.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void playTrack(int track)
    {
        // Sets the current index, then reads the item through the adapter; nothing plays unless
        // both the adapter row and the service exist.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(track) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", track);
            startService(intent);
            // Nulled so refreshPlayerUi looks the title view up again and writes the new
            // now-playing text.
            trackTitleView = null;

            // If not yet bound, the play intent also binds; onServiceConnected then refreshes the
            // UI.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void updateControlButtons(boolean playing)
    {
        // Pause shows and play hides only when playing and the service is on this list; in every
        // other case play shows.
        boolean playingThisPodcast = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisPodcast)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingThisPodcast)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int typeName = 0;

        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeName);
    }


    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio55972_PlaylistManager.class);

        // An empty expander list is stored as the manager's current playlist before the EXPAND
        // request, so the manager has this list's path, mode and owner to fill from the resource
        // arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55972/radio_playlist_335976_288282_55972";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio55972_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55972_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55972_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55972_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55972_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an expansion ERROR arrives.
        startRefreshSpinner();
    }

    /**
     * Initialize the adapter and set the current index on the playlist.
     */
    private void updateAdapter()
    {
        // Creates the adapter once and later only swaps its playlist, scrolls to the saved row,
        // and runs a pending auto-play if the service allows it.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            int resId = R.layout.audio_list_row_radio55972;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, resId);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the top row when nothing was saved.
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Handle autoPlay scenarios but don't interfere with playlist in service
            if (autoPlayTrack >= 0)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioPlaylist);

                // Playback starts only when the service is stopped, or paused on another list. A
                // pause on this list is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even if playback was not started, so it does not
                // run again later.
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing to auto-play there is no more to do.
                if (!autoPlayPending)
                {
                    return;
                }

                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker with the "material" argument.
        return activityHelper.isReachable(this,"material");
    }

    private SharedPreferences getPrefs()
    {
        // A named file, separate from getPreferences(), which holds the list position and player
        // state.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        // Below API 23 writing system settings needs no grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int track)
    {
        // Stored first so onActivityResult can resume the same action after the settings screen.
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Open the settings screen; the result is handled in onActivityResult().
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI opens the write-settings page for this
                                          // app.
                                          intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder confirmPanel = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        confirmPanel.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Back from the settings screen: if writing is now allowed, the pending action moves
            // on to the storage permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset for every request code, including ones passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, the share item is always in the action bar with its share icon; otherwise it
        // is removed.
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // Always show the Share menu item as a view
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                // Start the spinner again now that the menu item exists
                startRefreshSpinner();
            }
        }
        else
        {
            // No playlist so nothing to refresh
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    private void startRefreshSpinner()
    {
        // The refresh menu item can be null until onCreateOptionsMenu() runs
        if (refreshMenuItem != null)
        {
            // Expanding the action view shows the spinner; refreshSpinning is cleared because the
            // request has been carried out.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // Wait till onCreateOptionsMenu() to start it
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // refreshSpinning is cleared even without a menu item, so a later onCreateOptionsMenu does
        // not start it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // submenu marks the item as handled here; anything else goes to the superclass.
        boolean submenu = false;

        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            submenu = true;
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            // Repeat choices need a playlist; shuffle choices do not, since they are also saved to
            // preferences.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                submenu = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                submenu = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                submenu = true;
            }
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
        }
        else if (itemId == R.id.refresh)
        {
            // The list position is saved before refreshing so updateAdapter can scroll back to it
            // afterwards.
            savePlaybackState();

            refreshPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio55972");

            Analytics.logEvent("Radio", "Refresh", null);
            submenu = true;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            submenu = true;
        }
        else if (itemId == R.id.share)
        {
            String trackTitle = "";

            // Share text comes from the service's now-playing text, with the remote URI appended,
            // when it has a track; otherwise from the playlist's current item; otherwise
            // listening_to with the app name.
            if (audioService != null && audioService.hasTrack())
            {
                trackTitle = audioService.getNowPlayingText();

                // Empty text, or the no_track text, is not worth sharing and falls through to the
                // fallbacks.
                if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track)))
                {
                    trackTitle = "";
                }
                else
                {
                    trackTitle = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackTitle = buildTrackTitle(playlist.getCurrentItem());
            }

            if (trackTitle.length() == 0)
            {
                trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, defaultTextColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);

            submenu = true;
        }

        if (!submenu)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    private void refreshPlayerUi()
    {
        // Copied to a local so the checks and calls below all use one reference.
        AudioService audioService = this.audioService;

        // Only acts when the service plays this list. The title is written only while the cached
        // view is null, so a fresh view gets the service's text.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Starts the once-a-second progress loop; it stops itself when playback
                        // stops.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onPause()
    {
        // Saves list position and player state on every pause.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row; -1, when no row is fully visible, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt(SAVED_LIST_INDEX, position);

                    if (playlist != null)
                    {
                        // Requires playbackState to be non-null, since name() is called on it.
                        edit.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_POPUP_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog instance and kept in trackInfoView for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not show the popup again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a lookup runs stops the task and removes the dialog, so
                        // the next show starts a new lookup.
                        if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Runs on every show of the progress dialog: live streams get a stream lookup
                // unless they last failed, assets and other items get tag lookups, and a missing
                // item gives an error toast.
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream whose last lookup returned null is not queried again; the popup
                        // opens with empty stream data.
                        if (isNewTrackHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;

                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfo(StreamMetadata result)
                                {
                                    if (result == null)
                                    {
                                        // Remember the stream so it is reported as invalid
                                        lastBadTrackHtml = audioItem.uri;
                                    }

                                    showTrackInfo(audioItem, result);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);

                            pendingTrackTask = task;
                            // The task's result arrives in the listener above, which calls
                            // showTrackInfo.
                            task.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year)
                            {
                                showTrackInfo(audioItem, null, title, album, artist, year);
                            }
                        };

                        // Assets are read through an AssetFileDescriptor; other items are looked
                        // up by URI.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTrackTask = task;

                            try
                            {
                                String assetName = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder becomes a prefix: folder "music" and
                                // URI "a.mp3" give "music/a.mp3".
                                if (folderName != null && !"".equals(folderName))
                                {
                                    assetName = folderName + "/" + assetName;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask task = new LocalInfoTask(callback);
                            pendingTrackTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Posted so the dialog is removed after its show completes.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String error = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Radio55972.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.logEvent("Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }

                break;
            }
            case DIALOG_POPUP_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // A missing title shows the track_has_no_title string.
                        String content = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(content);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each entry shows its heading, line and text only when it has text; otherwise
                    // all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            return;
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                            return;
                        }
                        else
                        {
                            return;
                        }
                    }

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after the popup is laid out;
                        // trackInfoScrollY comes from the saved state.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are revisited on restart: an EXPANDED status expands again, and
        // SAVED loads the file with a maximum age of 86,400,000 ms, which is 24 hours.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio55972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio55972_activity_title);

        // Transform the Music Controls stub into the Radio version:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons send their clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this view; the code below uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True on each new instance, because the field starts as 0xFFFFFFFF, which is -1.
        if (defaultTextColor == -1)
        {
            defaultTextColor = AppTheme.getThemeId(this);
        }

        boolean restartingWithBrokenOrientation = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadTrackHtml = savedInstanceState.getString(LAST_TRACK_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means a track info lookup was running when the activity went
            // away.
            restartingWithBrokenOrientation = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A new load or build starts only if the manager is idle; otherwise its next broadcast
        // delivers the list.
        if (!Radio55972_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                     R.array.Radio55972_track_types,
                                                     R.array.Radio55972_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAge = 86400000L;

                // A maximum age of 0 is passed when the popup or a lookup must be restored.
                if (showingTrackInfo || restartingWithBrokenOrientation)
                {
                    // Load immediately so the track info popup can be restored
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built directly from the resource arrays with the saved
                // shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55972/radio_playlist_335976_288282_55972";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio55972_track_files,
                        R.array.Radio55972_track_titles,
                        R.array.Radio55972_track_descriptions,
                        R.array.Radio55972_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                resourceExpander.shuffleMode = playlistMode;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.repeatMode = repeatMode;

                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // recreation restored it from the Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Radio55972_track_types,
                                                         R.array.Radio55972_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner again.
            if (Radio55972_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor read the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void applyToolbarColor(int toolbarColor)
    {
        // -1 means take the text color from the toolbar theme; any other value is used as given.
        // The secondary toolbar color is derived from it and stored, and the control icons and
        // texts are tinted with textColor.
        if (toolbarColor == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            textColor = toolbarColor;
        }

        toolbarTextColor = textColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int hexColor, int textColor)
    {
        // A swatch color of -1 leaves the control bar background as it is.
        if (hexColor != -1)
        {
            toolbarColor = hexColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag.
        retainingInstance = true;

        Object retainObject = super.onRetainCustomNonConfigurationInstance();

        return retainObject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate tell that a lookup was running and load the list
        // at once.
        AudioItem currentTrack = pendingTrackItem;
        if (currentTrack != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, currentTrack);
        }

        outState.putString(LAST_TRACK_HTML, lastBadTrackHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read and saved only while the popup is showing.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_SCROLL, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_TITLE, trackInfoTitle);
        outState.putString(TRACK_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_ARTIST, trackInfoArtist);
        outState.putString(TRACK_YEAR, trackInfoYear);
        outState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds once per start; the START intent creates the service if needed and the connection
        // callback finishes setup.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already registered, on the local broadcast
        // manager the services send through.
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio55972_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stops any cache reconcile task still running.
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next use look them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its callback does not show a popup for a
        // destroyed activity.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
}
