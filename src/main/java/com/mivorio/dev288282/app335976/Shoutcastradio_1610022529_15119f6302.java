/*
 * Shows a radio playlist built from resource arrays and plays it through a bound AudioService,
 * keeping the on-screen controls in step with the service. onCreate either builds the playlist
 * directly or asks the playlist manager service to load or expand it, and the result comes back
 * through PlaylistManagerReceiver. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both, so the receivers and the binding live only between those two
 * calls. Once bound, audioConnection either adopts the service's matching playlist or hands it
 * this one, and then runs any pending auto-play. Per-item context menus lead to the track info
 * dialogs, to a permission chain that ends in SetRingtoneService, to sharing and to audio cache
 * requests.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the adapter's listener for row taps
 * and row context menus, so the views and the adapter call straight back into this activity.
 */
public class Shoutcastradio_1610022529_15119f6302 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Request codes 1 to 3 do two jobs: they are the storage-permission request codes and the
     * values that ensureStorageAndSet and onRequestPermissionsResult switch on to choose ringtone,
     * notification or alarm. 50 is kept apart for the write-settings screen's activity result.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    private static final int SET_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids passed to showDialog; they form a separate space from the request codes above, so
     * INFO_DIALOG sharing the value 2 with a request code causes no clash.
     */
    private static final int INFO_DIALOG = 2;
    private static final int META_LOADING_DIALOG = 3;

    // context menu groups
    private static final int RINGTONE_PREF_ID = 1;
    /**
     * Each context menu entry uses one of these as its group id and carries the playlist position
     * as its item id. onCreateItemContextMenu adds only groups 6, 1, 2, 3 and 4, but
     * onContextItemSelected dispatches on every id here.
     */
    private static final int NOTIFICATION_PREF_ID = 2;
    private static final int ALARM_PREF_ID = 3;
    private static final int SHARE_MENU_ITEM_PREF_ID = 4;
    private static final int TRACK_INFO_PREF_ID = 6;
    private static final int CACHE_AUDIO_AND_AUTOPLAY_PREF_ID = 11;
    private static final int CACHE_AUDIO_PREF_ID = 12;
    private static final int DO_NOT_CACHE_AUDIO_PREF_ID = 13;
    private static final int PLAY_PREF_ID = 14;
    private static final int STREAM_PREF_ID = 15;
    private static final int PAUSE_PREF_ID = 16;
    private static final int STOP_PREF_ID = 17;
    private static final int SYNC_PREF_ID = 18;
    private static final int PURGE_AUDIO_PREF_ID = 19;

    /**
     * One static checker is shared by all instances and is used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme.getThemeId,
     * and the share texts pass it to AppTheme.getAppName.
     */
    int themeIndex = -1;

    /**
     * Reference taken from the binder in audioConnection. onStop leaves it set and only onDestroy
     * clears it, so it can outlive the binding.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * These two carry a ringtone request across the write-settings screen and the permission
     * dialog, which both return through separate callbacks. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;
    /**
     * audioBound is set once the connection arrives. bindRequested stops onStart from calling
     * bindService a second time while a bind is still pending. onStop resets both.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These defaults decide which entries the item context menu offers and whether the matching
     * actions in onContextItemSelected proceed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item altogether.
     */
    private boolean shareOptionVisible = true;
    private boolean blinkVisible = false;
    /**
     * The timer calls this runnable on each tick while paused. Each call applies blinkVisible and
     * then flips it, so the elapsed-time text alternates between visible and invisible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeView is looked up lazily by setTimeText, so the timer can tick before the view
            // has been found.
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The playlist shown in the list. When the service already holds the same playlist, this field
     * is replaced by the service's instance, so both sides share the current index and state.
     */
    private Playlist playlist;
    private TrackInfoCache playlistHolder;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View infoView;
    /**
     * Last scroll offset of the info dialog's description; it is saved with the instance state and
     * reapplied when the dialog is prepared.
     */
    int infoScrollY;
    /**
     * Item whose info fetch is in progress. It is saved in instance state, and its presence on
     * restore restarts the fetch flow.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask loadTask;
    /**
     * Text shown in the track info dialog. It is filled by showTrackInfo and read by
     * onPrepareDialog, and it survives recreation through onSaveInstanceState.
     */
    String infoTitle;
    String infoAlbum, infoArtist;
    String infoYear, infoShoutcast, infoDescription;
    private CacheSyncTask cacheTask;
    /**
     * Screen rotation recorded in onCreate; -1 until a display has been found.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * startProgressWhenReady records a refresh animation that was requested before the menu item
     * existed; needRefreshAction decides whether the menu keeps the refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe entries the playlist manager must expand; this routes
     * loading through that service instead of a direct build.
     */
    private boolean playlistExpandable;
    /**
     * Pending auto-play. A track index of -1 means none. Whichever of audioConnection and
     * refreshList first sees both a playlist and a service consumes it.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Uri of the last stream that gave no metadata. It is written from the stream task's callback
     * and read on the UI thread, hence volatile; isNewHtml uses it to skip fetching again from
     * that stream.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;

    public Shoutcastradio_1610022529_15119f6302()
    {
    }

    /**
     * Builds "radio" + "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the parent activity class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Defers to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the activity title resource as the analytics title.
        return getString(R.string.Shoutcastradio_1610022529_15119f6302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds the list position and player snapshot.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences ("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order of precedence: saved preference, then this playlist,
     * then the service, then SEQUENTIAL. A saved string that is not a ShuffleMode constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // valueOf never returns null, so this branch runs only when no preference has been saved.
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

    /**
     * Unlike getPlaylistMode, this consults only the saved preference and falls back to OFF, never
     * to a playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * True only when both a service and a local playlist exist and isSamePlaylist matches them.
     * Most UI updates and the service receiver are gated on this.
     */
    private boolean isPlaylistActive()
    {
        boolean isActive = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            isActive = playlist.isSamePlaylist(servicePlaylist);
        }

        return isActive;
    }

    private void restoreScrollPosition()
    {
        // getPreferences is keyed by this activity's class name, so the saved index belongs to
        // this screen only; a missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Along with the list position it stores the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // find the first visible position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, so 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs after onCreate and again after each onStop. It binds at most once per start cycle and
     * registers each receiver only if onStop has released it. The closing updateNowPlaying can
     * draw from a service reference kept from an earlier binding before the new connection
     * arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !bindRequested)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            // The player type value 3 is the same one this class writes to audioService.playerType
            // and to every play intent.
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service receiver
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // broadcastManager is assigned in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // set ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // playlist manager receiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having a phone; only an explicit
        // PHONE_TYPE_NONE yields false.
        boolean hasPhone = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes the mode to the local playlist and to the service playlist, which may be the same
     * object after adoption, then saves it so getPlaylistMode prefers it from then on. The toast
     * is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
        // Set the mode and show the new mode
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }

        // save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service's mode is set through its setter, while the local playlist's field is set
     * directly. The saved value is what getRepeatMode returns for later loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        // save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Inflates the menu and then trims it. The share item is forced onto the toolbar or removed.
     * The refresh item is either kept in refreshItem for showRefreshAction or removed. The base
     * class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible)
        {
            // configure the share option
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Check if we should show as action
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Store a reference to the refresh item
            refreshItem = menu.findItem(R.id.refresh);

            // Check if we should auto start
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * found marks an item as handled here. The repeat cases set it only when a playlist exists,
     * and the shuffle cases never set it, so in those cases super.onOptionsItemSelected also runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean found = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                // stop requested
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                found = true;
                break;
            case R.id.share:
                // share current item
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // audio service has a track
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackInfo = getListeningText(currentItem);
                }
                // use the listening_to string if all else fails
                if (trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to, AppTheme.getAppName(this,  themeIndex));
                }

                // share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                found = true;
                break;
            // Each repeat option requires a local playlist; without one nothing is changed and the
            // click falls through to the base class.
            case R.id.repeat_mode_off:
                // set the mode to REPEAT_OFF
                if (playlist != null)
                {
                    Playlist.RepeatMode modeText = Playlist.RepeatMode.OFF;
                    setRepeatMode(modeText, getString(R.string.repeat_is_off));
                    found = true;
                }
                break;
            case R.id.repeat_mode_all:
                // set the mode to REPEAT_ALL
                if (playlist != null)
                {
                    Playlist.RepeatMode modeText = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(modeText, getString(R.string.repeating_all_songs));
                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                // set the mode to REPEAT_SINGLE
                if (playlist != null)
                {
                    Playlist.RepeatMode modeText = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(modeText, getString(R.string.repeating_current_song));
                    found = true;
                }
                break;
            case R.id.shuffle_mode_off:
            {
                // set the mode to SEQUENTIAL
                Playlist.ShuffleMode modeText = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(modeText, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // set the mode to SHUFFLE
                Playlist.ShuffleMode modeText = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(modeText, getString(R.string.audio_shuffle_is_on));
                break;
            }
            // Saves the list position before expanding so refreshList can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                // refresh the adapter
                saveListPosition();
                expandPlaylist();
                // report event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1610022529_15119f6302");
                found = true;
                break;
            case R.id.goto_current_track:
                // This option only shows the no_current_track message and does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
        }
        return found || super.onOptionsItemSelected(item);
    }

    /**
     * statusText is updated even when the view cannot be found, so the Stopped and now-playing
     * logic can still compare against it.
     */
    private void setTitleText(String title)
    {
        // update the text view
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTimeText(String title)
    {
        // update the text view
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(title);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state and the refresh flags so onCreate can rebuild them. The
     * description scroll offset is read from the live dialog view only while the dialog is
     * showing; otherwise no offset is written and 0 is restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The order of steps matters. The playlist is saved while the manager is idle, so a running
     * load or expansion is not overlapped. Then the cache task is cancelled, the service unbound
     * and all three receivers released. Nulling the receiver fields lets the next onStart register
     * new ones, and nulling titleView makes updateNowPlaying set the title again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // if not expanding or saving
            if (!Shoutcastradio_1610022529_15119f6302_PlaylistManager.isSavingOrExpanding(this))
            {
                // save current playlist
                savePlaylist();
            }
        }

        // cancel the cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from audio service
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            // Cleared so the next onStart binds again.
            bindRequested = false;
        }

        // unregister receiver
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a pending info fetch so its callback does not post dialog work to a destroyed
     * activity.
     */
    @Override
    public void onDestroy()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On connection, selects "audio_cache.dat" first and then merges this screen's own cache file
     * into it. On disconnect, playlistHolder is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // get the cache service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // initialize cache
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1610022529_15119f6302_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * On connection: takes the service, refreshes the controls, starts blinking if our playlist is
     * active and paused, reconciles the playlists, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // get the audio service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            // setup the interface
            updateNowPlaying();
            
            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }
            
            // adopt the service playlist if it's the same one
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with items is adopted only when it is the same playlist; one
                // with different items is left alone. A null or empty service playlist is replaced
                // by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Switching to the service's instance makes the list and the service share
                        // the current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the launch intent takes priority over autoPlayFirst; both
                // are consumed here so refreshList does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * Handles the transport controls. Play and pause go through service intents, prev and next go
     * to the service only when our playlist is active and otherwise move the local cursor, and the
     * indicators cycle the repeat and shuffle modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    // play the current song
                    if (audioService != null)
                    {
                        // make sure that audio service has the latest playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        // Report statistics
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1610022529_15119f6302");
                    }
                    break;
                case R.id.pause:
                    // pause the audio service
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    // stop requested
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // previous
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // move back to the previous song
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                case R.id.next:
                    // next
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // move to the next song
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode)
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
                    }
                    break;
                case R.id.indicator_shuffle:
                    // getPlaylistMode prefers the saved preference, so the toggle reads the
                    // persisted mode rather than only the playlist's field.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * Sets up the views, restores saved dialog and refresh state, reads the launch auto-play
     * track, and then gets a playlist in one of three ways: a direct build, a load or expansion
     * through the manager, or waiting for the manager's ongoing work. Theme colour and ad setup
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // save broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub stub;

        // set the title
        setToolbarTitle(R.string.Shoutcastradio_1610022529_15119f6302_activity_title);

        // inflate the music controls
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Replaces the stub with the radio controls layout; View.NO_ID keeps whatever id the
            // inflated root already has.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // find & set button listeners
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

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view, because its result is used without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
        {
            themeIndex = AppTheme.getThemeId(this);
        }

        // True when an info fetch was in progress at save time; it shortens the playlist load's
        // max age below.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null)
        {
            // get values in savedInstanceState
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is applied to the title view only when one was saved.
            String title = statusText = savedInstanceState.getString("StatusText");
            if (title != null)
            {
                setTitleText(title);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so a configuration change does not
        // start it again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the resource arrays decide the route. Expandable entries go
        // through a manager load, and its result or failure comes back through
        // PlaylistManagerReceiver. Otherwise the playlist is built here and shown at once.
        if (!Shoutcastradio_1610022529_15119f6302_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1610022529_15119f6302_track_types, R.array.Shoutcastradio_1610022529_15119f6302_track_files);
            if (playlistExpandable)
            {
                // Set up to display refresh action
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is passed as the load's max age; when
                // restoring a shown or pending info dialog, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000L;    // 24 hours in milliseconds
                if (showingTrackInfo || hasTrackInfo)
                {
                    // restoring state, set the max age to zero
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Read and parse static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1610022529_15119f6302/radio_playlist_45";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Shoutcastradio_1610022529_15119f6302_track_files, R.array.Shoutcastradio_1610022529_15119f6302_track_titles,
                        R.array.Shoutcastradio_1610022529_15119f6302_track_descriptions, R.array.Shoutcastradio_1610022529_15119f6302_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy, so its result will arrive as a broadcast. Only a fresh launch
            // recomputes the flags; a restore keeps the saved ones.
            if (savedInstanceState == null)
            {
                // not restoring, check whether the playlist can be expanded
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1610022529_15119f6302_track_types, R.array.Shoutcastradio_1610022529_15119f6302_track_files);
            }

            // Set up to display refresh action if we're already expanding
            if (Shoutcastradio_1610022529_15119f6302_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start ad update
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies a real
        // one.
        applyThemeColor(-1);
    }

    /**
     * Only for manager-driven playlists: refreshes the ads and reacts to the manager's saved
     * status. EXPANDED triggers a new expansion, SAVED a load with the 86,400,000 ms max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Check to see if we need to expand or reload playlist
            PlaylistStatus status = Shoutcastradio_1610022529_15119f6302_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;    // 24 hours in milliseconds
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save list position
        saveListPosition();

        // clear out retainingInstance
        retainingInstance = false;
    }

    /**
     * Builds the two dialogs once; later showDialog calls reuse them until removeDialog discards
     * them. The info dialog's view is kept in infoView for onPrepareDialog. OK and cancel both
     * clear showingTrackInfo so a restore does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case INFO_DIALOG:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case META_LOADING_DIALOG:
                // Create the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(META_LOADING_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the fields from the info strings. For
     * the progress dialog it starts the metadata fetch, so every showing of that dialog begins a
     * new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case INFO_DIALOG:
                // Without showingTrackInfo the dialog keeps whatever text it last showed.
                if (showingTrackInfo && infoView != null)
                {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream metadata, description) is
                    // shown, with its heading and divider, only when its string is non-empty, and
                    // hidden with GONE otherwise.
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case META_LOADING_DIALOG:
                // pendingItem is set by the context menu's track info entry or restored from
                // instance state.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // For a live stream, the metadata is fetched unless its uri is the one that
                    // failed last time; in that case empty metadata is shown at once, with no
                    // network request.
                    if (item.type.isLiveStream())
                    {
                        // live stream
                        if (isNewHtml(item.uri))
                        {
                            // Get the live stream info
                            pendingItem = item;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata)
                                {
                                    // A null result records the uri in lastBadHtml, so the next
                                    // request for this stream skips the fetch, and shows the
                                    // dialog with empty metadata.
                                    if (metadata == null)
                                    {
                                        // remember the source that gave no info
                                        lastBadHtml = item.uri;
                                        metadata = StreamMetadata.empty();
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            loadTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            // skip getting the live stream info
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // not a stream
                        pendingItem = item;
                        // For files, any one of the four tags counts as success. The dialog title
                        // still comes from item.title, because showTrackInfo is given null
                        // metadata.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year)
                            {
                                loadTask = null;
                                // A file without readable tags gives null for every tag; any tag
                                // counts as success.
                                if (title != null || album != null || artist != null || year != null)
                                {
                                    showTrackInfo(item, null, album, artist, year);
                                }
                                else
                                {
                                    pendingItem = null;
                                    // With no tags, the progress dialog is removed and an error is
                                    // shown; the wording depends on whether the item is a bundled
                                    // asset.
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(META_LOADING_DIALOG);
                                                Toast.makeText(Shoutcastradio_1610022529_15119f6302.this, item.isAsset() ? R.string.error_could_not_read_file_info :
                                                    R.string.error_could_not_get_cached_file_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            loadTask = assetTask;
                            try
                            {
                                String source = item.uri;
                                // Asset items are stored relative to the playlist's folder, so a
                                // non-empty folder is prefixed, for example "folder/track.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    source = playlist.folder + "/" + source;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, which leads to the error path below.
                                assetTask.execute(getAssets().openFd(source));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(META_LOADING_DIALOG);
                                            Toast.makeText(Shoutcastradio_1610022529_15119f6302.this, item.isAsset() ? R.string.error_could_not_read_file_info :
                                                    R.string.error_could_not_get_cached_file_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets are read through their uri by
                            // LocalInfoTask.
                            LocalInfoTask localTask = new LocalInfoTask(callback);
                            loadTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, for example after a restore whose fetch was
                    // cancelled, the dialog is removed in a posted runnable rather than in the
                    // middle of preparing it.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(META_LOADING_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retaining instance
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The swatch -1 means none was found, so only the text and icon colours are updated; otherwise
     * the controls bar also takes the swatch as its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * Chooses a primary colour, either the toolbar theme's text colour when -1 is given or the
     * colour passed in, and tints the play, pause and stop icons and both text views with it.
     * secondaryColor is derived from the same theme and kept in its field.
     */
    private void applyThemeColor(int titleTextColor)
    {
        ImageView imageView;
        if (titleTextColor == -1)
        {
            // Use the default theme color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themeColor = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getTextColor(themeColor);
            }
        }
        else
        {
            primaryColor = titleTextColor;
        }
        secondaryColor = primaryColor;	// init to primary color
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themeColor = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    { 
        // Save playlist
        Intent saveIntent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1610022529_15119f6302_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1610022529_15119f6302_playlist.json");
        Shoutcastradio_1610022529_15119f6302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }	

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // ringtone set
            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action))
            {
                // ringtone not set
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given max age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long MAX_AGE_MILLISECS)
    {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1610022529_15119f6302_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1610022529_15119f6302_playlist.json");
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the scroll position. Auto-play runs only when both the playlist and the service exist. It
     * starts when the service is stopped, or paused on another playlist, and leaves a playing
     * service, or one paused on our playlist, alone.
     */
    private void refreshList()
    {
        // Show the items
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1610022529_15119f6302));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Check if we should auto start
        if (playlist == null || audioService == null)
        {
            return;
        }

        boolean servicePlaylistIsOurs;

        if (autoPlayTrack >= 0)
        {
            servicePlaylistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsOurs))
            {
                // stopped, or paused and the service playlist is something else
                playTrack(autoPlayTrack);
            }
            // The requested track is consumed whether or not it played. For example, track 2
            // requested while the service is paused on our playlist is dropped without playing.
            autoPlayTrack = -1;
        }
        else if (autoPlayFirst)
        {
            servicePlaylistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsOurs))
            {
                // stopped, or paused and the service playlist is something else
                playTrack(0);
            }
        }
        else
        {
            // don't autoplay
            return;
        }
        // Reached only after one of the two auto-play branches, so the flag is cleared once the
        // request has been handled.
        autoPlayFirst = false;
    }

    /**
     * Selects the position, then looks up the item through the adapter, so the recycler view must
     * already have one; a null item or service makes this stop after selecting. The playlist is
     * pushed to the service before the play intent. If not bound, the same intent is used to bind;
     * otherwise the controls are refreshed.
     */
    private void playTrack(int position)
    {
        // select the track
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
        if (playItem != null && audioService != null)
        {
            // make sure that audio service has the latest playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes updateNowPlaying set the title again from the
            // service's new now-playing text.
            titleView = null;
            if (!audioBound)
            {
                // need to bind to service
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // already bound, update the controls
                updateNowPlaying();
            }
        }
    }

    /**
     * OK and Cancel share one listener, so each caller's listener switches on the button. The
     * cancel listener covers dismissing with back or outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Saves the pending request before asking, because the answer arrives later in
     * onActivityResult under SET_WRITE_SETTINGS_REQUEST_CODE; declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case Dialog.BUTTON_POSITIVE:
                        // request WRITE_SETTINGS permission
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the system settings screen
                        // opens directly on this app's write-settings switch.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(writeSettingsIntent, SET_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        // clear pending values
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // clear pending values
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * The last step before setting a sound. Storage permission is requested with the same code as
     * the sound type, so onRequestPermissionsResult knows which type to apply; when it is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void ensureStorageAndSet(final int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // request storage permission
                                ActivityCompat.requestPermissions(Shoutcastradio_1610022529_15119f6302.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // clear pending values
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // clear pending values
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST_CODE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Returning from the write-settings screen, the permission is checked again. If it was granted
     * and a request is pending, the chain continues with the storage check; otherwise the pending
     * values are dropped. super is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SET_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                    {
                        // now check storage permission
                        ensureStorageAndSet(pendingRequestCode, pendingItemId);
                    }
                }
                else
                {
                    // clear pending values
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each sound type proceeds only when the first result is a grant. The pending values are
     * cleared on every path, including codes this class does not handle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and that the
     * index is valid. A live stream is refused for every type, and a ringtone also needs
     * telephony. If all pass, the item, the playlist folder and the type go to SetRingtoneService,
     * whose result is broadcast back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemId, int type)
    {
        // set the item as the system ringtone
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null)
                {
                    //External storage is mounted
                    boolean canSetRingtone = true;
                    if (item.type.isLiveStream())
                    {
                        canSetRingtone = false;
                        String typeText = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // the device has a phone, or the type isn't a ringtone
                    }
                    else
                    {
                        canSetRingtone = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if (canSetRingtone)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    //Error getting the selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                //No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //Couldn't find external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    @Override
    public void onTrackClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1610022529_15119f6302");
    }

    /**
     * The position becomes each entry's item id so onContextItemSelected can find the row. The
     * track info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_PREF_ID, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed)
            {
                if (hasTelephony())
                {
                    menu.add(RINGTONE_PREF_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_PREF_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(ALARM_PREF_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(SHARE_MENU_ITEM_PREF_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id, which holds the position; -1 falls through to the base
     * class. The track info group opens the loading dialog, and every other group is switched on
     * below. Handled groups return true; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != TRACK_INFO_PREF_ID)
            {
                boolean reportPlay = false;
                switch (groupId)
                {
                    case RINGTONE_PREF_ID:
                        if (ringtoneAllowed)
                        {
                            // Without write-settings access, the system screen is opened first;
                            // onActivityResult then continues with ensureStorageAndSet.
                            if (canWriteSettings())
                            {
                                ensureStorageAndSet(SET_RINGTONE_REQUEST_CODE, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                            }
                        }
                        break;
                    case NOTIFICATION_PREF_ID:
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                ensureStorageAndSet(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                            }
                        }
                        break;
                    case ALARM_PREF_ID:
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                ensureStorageAndSet(SET_ALARM_SOUND_REQUEST_CODE, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
                            }
                        }
                        break;
                    case SHARE_MENU_ITEM_PREF_ID:
                    {
                        // Shares the selected row, not the playing track; an empty text falls back
                        // to the app name. The share intent starts only when an item was found.
                        Intent shareIntent = null;
                        String trackInfo = "";
                        if (shareAllowed)
                        {
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null)
                                {
                                    trackInfo = getListeningText(selectedItem);
                                    if (trackInfo.length() == 0)
                                    {
                                        trackInfo = getString(R.string.listening_to, AppTheme.getAppName(this,  themeIndex));
                                    }

                                    // share
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                                }
                                else
                                {
                                    //Error getting the selected item
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                //No playlist
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    // Downloads a non-stream item and plays it when the download finishes. The
                    // play intent names the track, playlist id, manager prefix and title. It also
                    // carries a PendingIntent for reloading the playlist file, likely so playback
                    // can find the playlist without this activity.
                    case CACHE_AUDIO_AND_AUTOPLAY_PREF_ID:
                        if (playlist != null)
                        {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets a fresh request code from
                                // IdGenerator.next(); PendingIntents with equal intents and the
                                // same code would otherwise be reused instead of created anew.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = playItem.title;

                                // intent to play the item once it's downloaded
                                Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                        Shoutcastradio_1610022529_15119f6302_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                                }
                                Intent loadIntent = Shoutcastradio_1610022529_15119f6302_PlaylistManager.createLoadIntent(this,
                                        "Shoutcastradio_1610022529_15119f6302_playlist.json");
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null)
                                {
                                    // A bound cache service takes the request directly; otherwise
                                    // the cache service is started with equivalent extras.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(playItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        // Start cache service to download and autoplay
                                        Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", playItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                    reportPlay = true;
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case CACHE_AUDIO_PREF_ID:
                        if (playlist != null)
                        {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null && playItem.isDownloadable())
                            {
                                // Live streams are never queued for caching.
                                if (!playItem.type.isLiveStream())
                                {
                                    // Not a live stream
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(playItem.uri);
                                    }
                                    else
                                    {
                                        // Start cache service to queue file
                                        Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        String itemUrl = playItem.uri;
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", itemUrl);
                                        cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case DO_NOT_CACHE_AUDIO_PREF_ID:
                        // Cancelling needs a bound cache service; without one the entry does
                        // nothing.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null)
                            {
                                cacheService.cancelDownload(playItem.uri);
                            }
                        }
                        break;
                    case PLAY_PREF_ID:
                    case STREAM_PREF_ID:
                        playTrack(position);
                        reportPlay = true;
                        break;
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service is playing.
                    case PAUSE_PREF_ID:
                        // pause the given item
                        if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case STOP_PREF_ID:
                        // stop the given item
                        if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Resets the row's cache status to NONE. If the row is currently playing,
                    // playback is stopped first. The rows are redrawn only when something changed.
                    case SYNC_PREF_ID:
                        if (audioService != null && playlist != null)
                        {
                            boolean adapterDirty = false;
                            if (isPlaylistActive() && playlist.isCurrentIndex(position))
                            {
                                // stop the current item first
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null)
                                {
                                    cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                                }
                                adapterDirty = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                                adapterDirty = true;
                            }
                            if (adapterDirty)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service, or by starting the cache
                    // service with a DELETE action.
                    case PURGE_AUDIO_PREF_ID:
                        if (playlist != null)
                        {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.delete(playItem.uri);
                                }
                                else
                                {
                                    // Start cache service to purge file
                                    Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    String itemUrl = playItem.uri;
                                    cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", itemUrl);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Only the play, stream and cache-and-autoplay entries report a Play event.
                if (reportPlay)
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1610022529_15119f6302");
                }
            }
            else if (playlist != null)
            {
                // show the track info
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                    pendingItem = selectedItem;
                    showDialog(META_LOADING_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present and appends the uri for
     * remote items. For example, title "Song", album "A", artist "B" and no year give "Song (A,
     * B)". With no title, the uri alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String getListeningText(AudioItem item)
    {
        String trackInfo = "";

        if (item != null)
        {
            String title = item.title;
            // With only a year, the parentheses hold just the year, for example "Song (1999)".
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackInfo = title;
            }
            else
            {
                // no title, use url
                if (item.uri != null && item.uri.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Cache file names are relative to the cache service's directory, so an unbound service or an
     * empty name counts as not available.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Empty body, so no superclass implementation runs for this hook.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the service with a newly loaded playlist. If the service holds a different
     * playlist, it is left untouched. If it holds another instance of the same playlist, the
     * service's current track position is copied into the new one, and then the new playlist takes
     * the service's playback state and is installed in the service. A service with no playlist
     * simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service already holds our current playlist object, the position copy is
                // skipped and only the state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // they're the same, copy current position
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item. For example, index 3 whose item differs from the playing one
                    // leads to a search of the new playlist, first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // couldn't get index, try current item
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null)
                        {
                            index = newPlaylist.indexOf(serviceCurrentItem);
                            if (index == -1)
                            {
                                // couldn't find the item, use the uri instead
                                index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index still at -1, or outside the new playlist, leaves its selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the saved repeat and shuffle modes, is synced to the service and shown. A failed load starts
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist is loaded, compare with current and update if needed
                boolean audioServiceIsOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists start with the repeat mode from getRepeatMode; shuffle comes
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1610022529_15119f6302_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Save new playlist
                    savePlaylist();

                    if (audioServiceIsOurs)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update controls
                    updateNowPlaying();
                    // Restarts the blinking time display when our playlist is active but paused.
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start playlist expansion
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist is expanded, compare with current and update if needed
                boolean audioServiceIsOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Unlike a load, no save follows here, because expansion was started with
                // SAVE_AFTER_EXPANDING.
                Playlist newPlaylist = Shoutcastradio_1610022529_15119f6302_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (audioServiceIsOurs)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // The status extra must be the exact name of a PlaylistStatus constant; valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(message);
                    switch (loadState)
                    {
                        case ERROR_EXPANDING:
                            // Hide refresh animation
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, source, modes and owner class,
     * then passes the four resource array ids and the save file name. The expanded result arrives
     * as PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        // Start expander
        Intent expanderIntent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1610022529_15119f6302_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1610022529_15119f6302/radio_playlist_45";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1610022529_15119f6302_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1610022529_15119f6302_track_files);
        expanderIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1610022529_15119f6302_track_titles);
        expanderIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1610022529_15119f6302_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1610022529_15119f6302_track_types);

        expanderIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1610022529_15119f6302_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // Show refresh animation
        showRefreshAction();
    }

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise the flag asks
     * onCreateOptionsMenu to start it once the item has been created.
     */
    private void showRefreshAction()
    {
        boolean doTheStart = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            doTheStart = false;
        }
        // remember to start once the menu item is available
        startProgressWhenReady = doTheStart;
    }

    /**
     * Also clears the deferred start, so a later menu creation does not restart the animation.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls. Each broadcast is ignored unless our
     * playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // check if this playlist is active
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // get the state
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing shows the pause button at once, stops any blinking and resets the
                    // progress to 0 and "0:00".
                    case Preparing:
                        // update the display
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeView != null)
                        {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // set the seek bar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeView != null)
                        {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily here because onStop clears the field.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) Shoutcastradio_1610022529_15119f6302.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // update the display
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeView != null)
                        {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared when playback stops, while the no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play and pause indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the seek bar
                if (seekBar != null)
                {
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
                // update now playing text
                String now_playing_text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. New text arriving while stopped, with
                // a real title on screen, blanks the title instead of showing it.
                if (now_playing_text == null || now_playing_text.length() == 0)
                {
                    now_playing_text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // text updated while stopped, delete current status text
                    now_playing_text = "";
                }
                setTitleText(now_playing_text);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                // show the error on the title
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * The pause button replaces the play button only when playing and our playlist is active, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

    /**
     * Refreshes the controls only while our playlist is active. The title is set only when
     * titleView is null, which happens on the first call and after onStop or playTrack clear it.
     * While playing, progressUpdater starts 1000 ms later.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means none is known, so "0:00" is shown.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // set up the progress thread
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressUpdater, 1000);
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
     * Reuses one Toast so quick mode changes replace the text instead of queuing several messages.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null uri except the one recorded as giving no metadata.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The stream form of showTrackInfo: album, artist and year are passed as empty strings, so
     * those dialog sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * Clears the pending task state and builds the info dialog contents on the handler's thread.
     * Artist, album and year are the file's tags, blank for a stream.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata, String album, String artist, String year)
    {
        loadTask = null;
        pendingItem = null;
        if (handler != null)
        {
            final AudioItem finalItem = item;
            final StreamMetadata finalMetadata = metadata;
            final String finalAlbum = album;
            final String finalArtist = artist;
            final String finalYear = year;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(META_LOADING_DIALOG);
                    String shoutcast;
                    // Only real metadata is used; StreamMetadata.empty() is matched by reference.
                    // The title gains the current song after two line separators, for example
                    // "Station" + sep + sep + "Song". The status lines say online or offline, then
                    // give current, unique, peak and maximum listeners and the bitrate.
                    if (finalMetadata != null && finalMetadata != StreamMetadata.empty())
                    {
                        String delimeter = System.getProperty("line.separator");
                        infoTitle = finalMetadata.getSongTitle().length() > 0 ? finalItem.title + delimeter + delimeter + finalMetadata.getSongTitle() :
                                finalItem.title;
                        shoutcast = getString(finalMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += delimeter;
                        shoutcast += getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners);
                        shoutcast += delimeter;
                        shoutcast += getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners);
                        shoutcast += delimeter;
                        shoutcast += getString(R.string.metadata_max_listeners, finalMetadata.maxListeners);
                        shoutcast += delimeter;
                        shoutcast += getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }
                    else
                    {
                        infoTitle = finalItem.title;
                        shoutcast = "";
                    }
                    infoShoutcast = shoutcast;
                    infoArtist = finalArtist;
                    infoAlbum = finalAlbum;
                    infoYear = finalYear;
                    infoDescription = finalItem.description;
                    // Reset so a newly opened dialog starts at the top of the description.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields set above.
                    showDialog(INFO_DIALOG);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Polls the service once per second while it plays. It posts itself through the seek bar when
     * one is found and otherwise through the time view. The chain stops as soon as isPlaying() is
     * false; a -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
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
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it.
         */
        Shoutcastradio_1610022529_15119f6302 activity;

        /**
         * Walks the playlist, stopping early if cancelled, and returns whether any cache entry was
         * changed. With a bound player it also checks files, starts queued downloads when
         * connected, marks stale PLAYING or STREAMING entries as STOPPED, and gives the current
         * item its live state. Without one it only checks the files.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty placeholder replaces the current
                    // item.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // An entry flagged as on the device is cleared when storage is
                                    // unmounted or its file is gone.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setOnDevice(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the network is
                                // connected and the item can be downloaded and is not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the active playlist gets STREAMING, PLAYING or
                            // PAUSED from the player; a stopped player leaves its entry as it is.
                            if (isActive && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    // Without a bound player, only the file checks run: present files are left
                    // alone, and entries with missing files are cleared or reset to NONE.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setOnDevice(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setOnDevice(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
