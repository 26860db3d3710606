/*
 * Shows a radio playlist as a list and lets the user play, pause and stop its tracks through a
 * bound AudioService. It keeps that list in step with Radio217935_PlaylistManager, which loads,
 * expands and saves the playlist as a JSON file. onCreate either builds the playlist from resource
 * arrays or asks the manager to load it. The manager replies with local broadcasts, and
 * PlaylistManagerReceiver then swaps in the new list and matches it to the service. onStart binds
 * the player and registers three receivers, and onStop undoes each of these, so the two must stay
 * paired. Playback broadcasts from the service drive the buttons, title text, elapsed time and
 * pause blinker, and long-pressing a row opens a menu of per-track actions.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback. Each row action therefore arrives here with a row position and ends in
 * onTrackClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio217935
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, with the key "material",
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch other than -1 that onToolbarSwatchReady received. That method
     * also paints the controls bar with it.
     */
    private int toolbarSwatchColor;

    /**
     * Reloaded from PodcastPreferences on every onStart, so a preference change shows up the next
     * time the screen becomes visible.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastMgr;

    /**
     * Null until playerConnection reports the connection. It stays set after onStop unbinds and is
     * cleared only in onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastMgr. onStart creates and registers it only
     * when it is null, and onStop unregisters it and nulls it, so a second onStart never registers
     * it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection when the cache service connects. The context-menu cache actions call
     * it directly when present and otherwise fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption in onStop and dropped, so its background loop stops at its next
     * isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list this screen shows. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and by the service's own instance when the service already holds the same
     * playlist, so the row index and state match what is playing.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view could not be found.
     * It is saved in instance state and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * True when the tracks come through the playlist manager, meaning they are loaded from the
     * JSON file or expanded from resources. In that case onStop saves the list and onRestart
     * reloads it. When false, onCreate builds the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready. The
     * flag is reset in onCreate and consumed by updatePlaylistView or by the connection callback,
     * whichever runs second.
     */
    private boolean pendingPlaylistStart;

    private MenuItem refreshMenuItem;
    /**
     * A deferred start request for the refresh spinner. startRefreshAnimation sets it when the
     * menu item does not exist yet, and onCreateOptionsMenu starts the spinner and clears it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache cacheHelper;

    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog re-applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Each trackInfo field is filled by showTrackInfo, read by onPrepareDialog, and saved and
     * restored through the instance-state bundle, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog is up. It
     * is saved as a Parcelable so the fetch restarts after recreation, and it is cleared whenever
     * the fetch ends or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and nulled by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a stream uri. It is saved and restored in instance state.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection.
     * serviceBindingPending stops onStart and playTrack from calling bindService again while an
     * earlier bind is still waiting; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;

    /**
     * These flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected, so an entry cannot act unless its flag is set.
     */
    private boolean ringtoneAllowed = false;
    /**
     * -1 means not resolved yet. onCreate then fills it from AppTheme.getThemeId, and the share
     * fallback text uses it to look up the app name.
     */
    int themeColor = -1;

    /**
     * Like ringtoneAllowed, these gate the notification, alarm and share entries. shareInActionBar
     * decides whether the options menu pins the share item or removes it.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /**
     * Remember which sound action (a REQUEST_ code) and which row are waiting for a permission
     * answer, because the answer arrives in a later callback. -1 in either means nothing is
     * pending, and every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;

    private boolean titleBlinkOn = false;

    /**
     * Created when the activity object is constructed, so posted work runs on that thread's
     * looper. It is used to defer dialog removal and the info dialog display.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Row to play from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is read only
     * on a fresh launch and consumed once, either by the connection callback or by
     * updatePlaylistView.
     */
    private int autoPlayTrack = -1;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is found lazily and may not exist yet, in which case a tick does
            // nothing and the flag does not toggle.
            if (currentTimeView != null)
            {
                // Applies the current flag and then flips it, so successive ticks alternate
                // between visible and invisible.
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the elapsed time once and reposts itself after 1000 ms only while the service
     * reports playing. It therefore stops by itself on pause or stop, and updateNowPlayingUi
     * restarts it.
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
                    // -1 is the service's no-position value. It is shown as 0:00 instead of being
                    // formatted.
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    // Returning here keeps the second branch from also scheduling itself. That
                    // matters because the seek-bar path posts on the seek bar and the other path
                    // posts on the time view.
                    return;
                }

                int pos = audioService.getPosition();

                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the shareable "listening to" line for a track from its title, then whichever of
     * artist, album and year are non-empty, in brackets and joined by commas. For example, title
     * "Blue", artist "Ann" and year "1999" give "Blue (Ann, 1999)". A remote track also gets its
     * uri appended after a space. An untitled track uses its uri alone, and a null item yields the
     * format with an empty argument.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String itemTitle = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                // The brackets are added only when at least one detail exists, so "Blue" with no
                // details stays "Blue" rather than "Blue ()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle = title + " (";

                    if (hasArtist)
                    {
                        itemTitle += artist;

                        if (hasAlbum)
                            itemTitle += ", " + album;

                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else
                    if (hasAlbum)
                    {
                        itemTitle += album;

                        if (hasYear)
                            itemTitle += ", " + year;
                    }
                    else
                    if (hasYear)
                    {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }
                else
                    itemTitle = title;

                // The uri is appended only for remote items, so a local track never shows its file
                // path in the shared text.
                if (item.isRemote())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.uri;
                }
            }
            else
            {
                // Without a title, the uri stands in when it is non-empty. Otherwise the text
                // stays empty.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    itemTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Applies a shuffle mode to the activity's list and separately to the service's list, which
     * can be another object. It then stores the mode under PLAYLIST_MODE with a synchronous commit
     * and shows the message if one is given. getShuffleMode reads the stored name back, so later
     * loads keep the choice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        Playlist list;

        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null)
            list = audioService.getPlaylist();
        else
            list = null;

        if (list != null)
            list.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored as the enum name so getShuffleMode can turn it back with valueOf.
                // Renaming an enum constant would make that conversion throw for values already
                // saved.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is told through setRepeatMode
     * rather than by writing its list. The mode is stored under REPEAT_MODE, where getRepeatMode
     * and the playlist-manager handlers read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Shows the pause button only when the service is playing and holds this screen's playlist,
     * and shows play otherwise. The two buttons are always set to opposite visibility, and each is
     * looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the controls bar. -1 means take the text color of the toolbar theme; if that theme
     * attribute does not resolve, primaryColor keeps its previous value. secondaryColor starts
     * equal to primaryColor and is replaced by the themed secondary color derived from it when the
     * attribute resolves.
     */
    private void applyThemeColors(int color)
    {
        int resId;

        if (color == -1)
        {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;

        secondaryColor = primaryColor;
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView;

        // SRC_IN keeps each icon's shape and replaces its pixels with primaryColor, so the buttons
        // match the title and time text.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Looks up the time view on first use and remembers it. Calls made before the controls exist
     * are ignored.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Null or empty messages are dropped. The toast is created once with empty text and retargeted
     * with setText on each call.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Starts playback of one row. It moves the playlist's current index, confirms the row through
     * the adapter, hands the playlist to the service and sends the play action with the row index.
     * If no adapter is attached or the service is not connected, only the index moves.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        // recyclerView is set in onCreate, so this relies on onCreate having run. A missing
        // adapter just leaves item null.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (a != null)
            item = a.getItem(pos);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi rewrite the title, because
            // it only sets the title when that reference is null.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is also used to bind. The
            // connection callback then refreshes the UI; otherwise the refresh happens right away.
            if (!serviceBound)
            {
                serviceBindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlayingUi();
        }
    }

    @Override
    public void onTrackClick(int pos)
    {
        // Negative positions, such as -1, are ignored.
        if (pos < 0)
            return;

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio217935");
    }

    /**
     * Returns "radio_event", because "Radio".toLowerCase() gives "radio" before the suffix is
     * added.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for a row. The group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the row position, and
     * onContextItemSelected reads both back. Invalid rows get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio, matching the refusal in setAsRingtone
            // for devices without telephony.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. With storage permission already
     * granted it acts at once. Otherwise it asks, either after a rationale dialog or directly, and
     * onRequestPermissionsResult finishes the job using the stored request code and row.
     */
    private void checkStoragePermissionThenSet(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = pos;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener
                    = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, because the dialog answer
                                // arrives after this method has returned.
                                ActivityCompat.requestPermissions(Radio217935.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than OK, drops the pending
                                // request so a later permission result cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted

            switch (requestCode)
            {
                // Each request code maps to one RingtoneManager type. The same mapping appears in
                // onRequestPermissionsResult.
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clears the pending state after acting directly, because no permission callback will
            // follow.
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state. Read-only or absent storage counts as not mounted, so
     * setAsRingtone and the cache sync treat it as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio217935_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent screens are listed in a resource array rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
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
        // The static helper decides whether Up navigation has a parent to go to.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The base class calls this to set the layout. audio_main must contain the music_controls stub
     * and the recycler view that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Receives SetRingtoneService's two result broadcasts while the screen is started. onStart
     * registers it and onStop unregisters it. onReceive reads the action and compares it with both
     * result names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three handled types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, row valid, track not a live
     * stream, and a phone radio for the ringtone type. Each failure shows its own toast and stops.
     * On success, SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through the broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int pos, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;

                if (item != null)
                {
                    // A live stream has no fixed file to install as a sound, so the type name is
                    // shown in the refusal.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type))
                            , Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
     * Only a reported PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony;

        telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Below that, writing system settings needs
     * no runtime grant, so the method answers true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

        return canWrite;
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives.
     * Dismissing with back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * First step of setting a sound when the app may not write system settings. OK opens the
     * system page for this package and waits for onActivityResult under REQUEST_WRITE_SETTINGS.
     * That handler then continues with the storage check using the code and row stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme tells the settings screen which app's switch to
                        // show.
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }   break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private ServiceConnection playerConnection;
    {
        // Reads the service from the binder's serviceRef and marks the binding done, which also
        // allows a later bind to happen.
        playerConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;

                updateNowPlayingUi();

                // If the service is paused on this playlist, the blinker restarts, so a paused
                // track looks the same after rebinding as it did before.
                if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }

                Playlist list;

                if (playlist != null && audioService != null)
                {
                    list = audioService.getPlaylist();
                    // An empty service gets this screen's list. If the service already holds the
                    // same playlist, this screen adopts the service's instance instead and points
                    // the adapter at it, so row highlights follow the list that is actually
                    // playing.
                    if (list == null || list.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    if (playlist.isSamePlaylist(list))
                    {
                        playlist = list;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter;

                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(list);
                    }

                    // Pending auto-play is consumed here when the service connects after the
                    // playlist is ready. updatePlaylistView handles the opposite order. A launch
                    // track takes priority over the generic start at row 0.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistStart = false;
                    }
                    else
                    if (pendingPlaylistStart)
                    {
                        playTrack(0);
                        pendingPlaylistStart = false;
                    }
                }
            }

            // Only clears the flag. audioService keeps its reference until onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                serviceBound = false;
            }
        };
    }

    private ServiceConnection cacheConnection;
    {
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                // Once connected, the shared audio_cache.dat is selected and this screen's own
                // cache file is merged into it.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCache("Radio217935_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                cacheHelper = null;
            }
        };
    }

    /**
     * Sets up the screen. It inflates the controls, restores dialog and title state from a
     * previous instance, and then either builds the playlist at once or has the playlist manager
     * load it. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastMgr = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio217935_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            // -1 equals View.NO_ID, so the inflated controls root keeps the id from its own layout
            // instead of taking the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = ((ImageButton)findViewById(R.id.stop));
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this recycler view, because later code uses it without a null
        // check. setHasFixedSize tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppTheme.getThemeId(this);

        boolean isExpanding = false;

        // A saved pendingInfoItem means an info fetch was running when the old instance went away.
        // isExpanding then makes the playlist load ask for a maximum age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                isExpanding = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_IT_IS_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title text before the service connects, so the controls do not briefly
            // show an empty title.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // The launch extra is read only on a fresh start, so a rotation does not start the
        // requested track a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistStart = false;

        // When the manager is idle, an expandable playlist is requested from the manager's file
        // and a fixed one is built here from resource arrays. When the manager is already busy,
        // the screen waits for its broadcast.
        if (!Radio217935_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio217935_track_types, R.array.Radio217935_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long ageMillis;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The value passed is 0 when the
                // info dialog is showing or an info fetch was pending.
                if (!this.showingTrackInfo && !isExpanding)
                    ageMillis = 24 * 60 * 60 * 1000;
                else
                    ageMillis = 0;

                loadPlaylist(ageMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same path, so both build paths describe one playlist.
                expander.path = "Radio217935/radio_playlist_37";
                // addTracks returns the expander, so the result must be reassigned. The four
                // arrays supply parallel values per track: file, title, description and type.
                expander = expander.addTracks(this,
                    R.array.Radio217935_track_files,
                    R.array.Radio217935_track_titles,
                    R.array.Radio217935_track_descriptions,
                    R.array.Radio217935_track_types
                    );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference, and repeat starts OFF. The
                // playlist-manager handlers later apply the saved repeat mode to loaded lists.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                updatePlaylistView();
            }
        }
        else
        {
            // A manager already at work, for example during a rotation, gets no new request. Only
            // a fresh start recomputes the expandable flags, because a restored bundle already
            // carries them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio217935_track_types, R.array.Radio217935_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion that started before this instance existed.
            if (Radio217935_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner again into the same container once the base class signals a delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The body is empty, so the superclass's handling of this callback does not run here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the player and registers the three local receivers. Each step is guarded so repeated
     * onStart calls without onStop do not double up. The registrations must stay matched with the
     * unregistrations in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so that a bind already under way, started here or by playTrack,
        // is not repeated.
        if (!serviceBound && !serviceBindingPending)
        {
            serviceBindingPending = true;

            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The filter covers the service's state, title, position, track and error broadcasts.
            // AudioServiceReceiver tells them apart by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastMgr.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastMgr.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastMgr.registerReceiver(playlistManagerReceiver, filter);
        }

        // Uses a service reference kept from an earlier connection, if one exists. Otherwise it
        // returns at once, and the connection callback does the refresh.
        updateNowPlayingUi();
    }

    /**
     * A named preferences file shared with any other code that opens the same name. It stores the
     * shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences()
    {
        Context context = this;
        SharedPreferences prefs;
        String name = "com.mivorio.dev288282.app335976.AudioActivity";

        prefs = context.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Reads the row index that saveListPosition stored in this activity's own preferences,
     * defaulting to the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int currentScrollIndex;

            currentScrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentScrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the call returns
     * -1. It also stores the playlist's playback state name and current index, and commits
     * synchronously because onPause calls it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int currentScrollIndex;

            currentScrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentScrollIndex == -1)
                currentScrollIndex = 0;

            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", currentScrollIndex);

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
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up. The service reference itself is kept.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio217935_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // true interrupts the background thread, and the loop in doInBackground also checks
            // isCancelled on each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastMgr.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastMgr.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastMgr.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes the next updateNowPlayingUi look the views up again and
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner, because the manager broadcasts that would stop it are no longer
        // received once the receiver is gone.
        stopRefreshAnimation();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position on every pause, so both rotation and leaving the screen bring
        // back the same row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Set to true when the framework asks for a non-configuration instance, which happens on
     * configuration changes. onPause resets it to false.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to the screen, an expandable list is re-synced with the manager's saved status.
     * EXPANDED triggers a fresh expansion and SAVED triggers a reload with a one-day (86,400,000
     * ms) age. Any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus state = Radio217935_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (state == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Stores everything onCreate reads back: the pending info item, dialog fields, spinner and
     * menu flags, and the title text. The dialog's scroll offset is taken from the live view only
     * while the dialog is showing; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        View view;

        if (showingTrackInfo && trackInfoView != null)
        {
            view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_IT_IS_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contentTextColor)
    {
        // -1 means no swatch was found, so the bar keeps its background. The text color is still
        // applied, and -1 there falls back to the theme.
        if (swatch != -1)
        {
            toolbarSwatchColor = swatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(contentTextColor);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * startService actions. Previous and next go to the service only when it holds this playlist;
     * otherwise they just move this list's index and redraw. The shuffle and repeat indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this list before playing, so play always starts from this
                // screen's current row, or row 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", (playlist != null) ?
                    playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio217935");
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else
        if (id == R.id.prev)
        {
            // When the service holds another playlist, previous and next only move the highlighted
            // row here and start no playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            String toastMsg;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toastMsg = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMsg = getString(R.string.audio_shuffle_is_off);
            }

            setPlaylistMode(mode, toastMsg);
        }
        else
        if (id == R.id.indicator_repeat)
        {
            String toastMsg;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a list on
            // ONE_TRACK moves to ALL_TRACKS with the "repeating all songs" toast. A null list or
            // mode is treated as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastMsg = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMsg = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastMsg = getString(R.string.repeat_is_off);
                    break;

                default:
                    // Any other enum value leaves the mode unchanged and shows no toast.
                    return;
            }

            setRepeatMode(mode, toastMsg);
        }
    }

    /**
     * Cancels a running info fetch and clears the pending item before super.onDestroy, so no
     * dialog is shown for a destroyed screen.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Applies the player service's broadcasts to the controls, but only while the service holds
     * this screen's playlist. Broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String state;

                state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // STATE must name an AudioService.PlaybackState constant, because valueOf throws
                // on any other string.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the service's title, shows pause, stops blinking with the
                    // time visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinker, which then toggles the time text
                    // on each tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text. For
                        // example, "Listening to Blue" becomes an empty title.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's play-state display follows
                // the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPos;

                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0. The time text is updated whether or not a seek
                    // bar exists.
                    seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else
            if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg;

                msg = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. While stopped, a real title is
                // replaced by an empty one unless no_track is showing, keeping the stopped display
                // blank.
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);

                else
                if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        msg = "";
                }

                setTrackTitle(msg);
            }
            else
            if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                String msg;

                msg = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");

                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Redraws the controls from the service, but only when the service holds this playlist. The
     * title is rewritten only when the title-view reference was cleared. The elapsed time is
     * shown, the progress loop is started if playing, and the buttons are set.
     */
    private void updateNowPlayingUi()
    {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();
            setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

            // The first progress tick comes after 1000 ms, and progressUpdater keeps rescheduling
            // itself while playback continues.
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        }
        else
            setCurrentTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before the view lookup, so saved state keeps it even when the view
        // does not exist yet.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches to this screen's list,
     * whether or not audio is playing. It is false when either list holder is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        Playlist list;
        list = audioService.getPlaylist();

        return playlist.isSamePlaylist(list);
    }

    /**
     * Inflates the radio menu. The share item is pinned as an icon or removed according to
     * shareInActionBar. The refresh item is kept and remembered only when needRefreshAction is
     * set, and a spinner start that was deferred before the menu existed runs here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean rval;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        if (shareInActionBar)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call receives the inflater and menu, so the base class adds its
        // own items to the same menu.
        rval = super.onCreateOptionsMenu(inflater, menu, true);

        return rval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the menu item, the
     * request is recorded in refreshAnimating, so onCreateOptionsMenu can start it once the menu
     * exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Always clears the deferred flag, so a spinner stopped before the menu exists does not start
     * later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    /**
     * Handles the options menu. Items handled here return true, and anything else, including
     * repeat choices with no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to the same
                // row when updatePlaylistView restores it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio217935");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode;

                switch (item.getItemId())
                {
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;

                    default:
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                }

                // The toast follows the chosen mode, so the message always matches what was
                // stored.
                setPlaylistMode(shuffleMode, getString(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
            }   break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // Without a playlist the choice is ignored. handled stays false, and the
                // superclass gets the item.
                if (playlist == null)
                    break;

                Playlist.RepeatMode repeatMode;

                switch (item.getItemId())
                {
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;

                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;

                    case R.id.repeat_mode_off:
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }

                setRepeatMode(repeatMode, getString(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs
                        : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song : R.string.repeat_is_off));
                handled = true;
            }   break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text comes from the service's title plus the remote uri when the service
            // has a track. Otherwise it comes from this playlist's current row through
            // getNowPlayingText. As a last resort it is "listening to" followed by the app name.
            case R.id.share:
            {
                String msg = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title, which leaves msg empty
                    // for the fallback.
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                            msg += " ";

                        msg += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
            }   break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads a context-menu choice back: the item id is the row and the group id is the action. An
     * id of -1 goes to the superclass, as does any unknown group. Every known group returns true,
     * even when its guard prevents any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos;

        pos = item.getItemId();

        if (pos == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                // Each sound action first needs write-settings access, then storage permission.
                // requestWriteSettingsPermission takes the first route, and
                // checkStoragePermissionThenSet the second.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(REQUEST_SET_RINGTONE, pos);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, pos);
                }
                break;

            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, pos);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, pos);
                }
                break;

            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, pos);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, pos);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem itemX = playlist.getItem(pos);

                        if (itemX != null)
                        {
                            String msg = getNowPlayingText(itemX);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Shows the progress dialog for the row. onPrepareDialog then starts the fetch for
            // pendingInfoItem.
            case 6:
                if (playlist != null)
                {
                    AudioItem itemX = playlist.getItem(pos);
                    if (itemX != null)
                    {
                        pendingInfoItem = itemX;
                        showDialog(DOWNLOADING_INFO_DIALOG);
                    }
                }
                break;

            // Downloads a non-stream track into the cache and plays it when the download finishes.
            // The play request travels as a PendingIntent, with the track index, playlist id,
            // manager prefix, title and a PendingIntent that reloads this screen's playlist file.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate.
                        // PendingIntent matching ignores extras, and flags 0 would otherwise hand
                        // back an earlier one carrying another track's extras.
                        int reqCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                        if (plist != null)
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", plist.id);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio217935_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);

                        Intent loadIntent = Radio217935_PlaylistManager.createLoadIntent(this, "Radio217935_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent
                            = PendingIntent.getService(this, reqCode, intent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same
                            // download, with autoplay, is requested by starting AudioCacheService
                            // with an intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio217935");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }   break;

            // Downloads a non-stream track without playing it, either directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }   break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio217935");
                break;

            // Pause and stop act only on the row that is current in the playlist the service
            // holds. A long-press on any other row is ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Resets a row's cache state to NONE. For the row that is currently playing, playback
            // is stopped first. The list is redrawn only when something changed.
            case 18:
            {
                boolean redrawNeeded = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Resets playback of the current track, and its cache entry is reset to NONE
                        // as for any other row.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setStatus(playlist.getUri(pos), CacheItem.CacheState.NONE);
                        redrawNeeded = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setStatus(playlist.getUri(pos), CacheItem.CacheState.NONE);
                        redrawNeeded = true;
                    }

                    if (redrawNeeded)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
            }   break;

            // Deletes the cached copy of a track, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.delete(track.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
            }   break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Codes 1 to 3 tie the storage-permission request to its sound type in
     * onRequestPermissionsResult and checkStoragePermissionThenSet. 50 keeps the write-settings
     * screen's result apart from them in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * After the user returns from the write-settings screen, access is checked again. If it was
     * granted and a request is pending, the flow continues with the storage check using the stored
     * code and row. Otherwise the pending request is dropped. super is called for every request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPermissionIndex != -1)
                        checkStoragePermissionThenSet(pendingRequestCode, pendingPermissionIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPermissionIndex = -1;
                }
                break;

           default:
           break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is read, since each request asks for a single permission. Denial
     * does nothing visible. Both pending values are reset after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog share.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int DOWNLOADING_INFO_DIALOG = 3;

    /**
     * Creates each managed dialog once. TRACK_INFO_DIALOG inflates the info layout into
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads scroll from; both
     * OK and cancel clear showingTrackInfo. DOWNLOADING_INFO_DIALOG is an indeterminate spinner
     * that cancels the info task when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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

                break;

            case DOWNLOADING_INFO_DIALOG:
                ProgressDialog progress;

                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            // Removing the dialog, rather than dismissing it, makes the next
                            // showDialog create a new one.
                            removeDialog(DOWNLOADING_INFO_DIALOG);
                        }
                    }
                });
                break;

            default: dialog = super.onCreateDialog(id); break;
        }

        return dialog;
    }

    /**
     * Runs before every showing, including the one re-created after rotation, so the info view is
     * refilled from the saved fields each time. For the progress dialog, this is also where the
     * fetch for pendingInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog should be visible and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView tv;

                String string = "";

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        string = trackInfoTitle;
                    else
                        string = getString(R.string.track_has_no_title);

                    tv.setText(string);
                }

                View headline;
                View line;

                headline = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text together when its value is non-empty, and hides
                // all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headline != null)
                        headline.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headline != null)
                        headline.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headline = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headline != null)
                        headline.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headline != null)
                        headline.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headline = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headline != null)
                        headline.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headline != null)
                        headline.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headline = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headline != null)
                        headline.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headline != null)
                        headline.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headline = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headline != null)
                        headline.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null)
                        {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; before that the scroll view has no height to scroll.
                            sv.post(new Runnable()
                            {
                                @Override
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
                    if (headline != null)
                        headline.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                break;

            case DOWNLOADING_INFO_DIALOG:
                // With nothing to fetch, as after a cancel, the dialog removal is posted to run
                // after the current show call returns.
                if (pendingInfoItem == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DOWNLOADING_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                final AudioItem item = pendingInfoItem;

                // Live streams use StreamInfoTask when isNewBadHtml accepts their uri, and
                // otherwise go straight to the dialog with empty metadata. Other tracks read their
                // tags with AssetInfoTask or LocalInfoTask. Every path ends in showTrackInfo,
                // which clears the pending item.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfo(final StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        );
                        trackInfoTask = streamTask;

                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year)
                            {
                                showTrackInfo(item, StreamMetadata.empty(), title, album, artist, year);
                            }
                        };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Radio217935" and uri "a.mp3" open "Radio217935/a.mp3".
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // spinner removal is posted, so the user is not left with an endless
                            // spinner.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DOWNLOADING_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        LocalInfoTask localTask = new LocalInfoTask(trackInfoListener);
                        trackInfoTask = localTask;

                        localTask.execute(new String[] { item.uri });
                    }
                }

                break;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Asks the playlist manager to load the playlist file, accepting it if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        String filename;

        filename = "Radio217935_playlist.json";

        intent = new Intent("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.action.LOAD",
            null, this, Radio217935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from resource arrays and then save it to the JSON
     * file. The spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose
     * status is ERROR_EXPANDING. The application context lets the service outlive this screen.
     */
    private void expandPlaylist()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio217935_PlaylistManager.class);
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio217935/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager gets a playlist built without tracks, carrying the path, source, modes and
        // owner, plus the resource ids of the track arrays below.
        Radio217935_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids, not the arrays themselves, so it reads the same four
        // arrays that onCreate uses for fixed playlists.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio217935_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio217935_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio217935_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio217935_track_types);

        String filename;

        filename = "Radio217935_playlist.json";

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * three listeners, and later calls only swap the list. It then restores the saved scroll row
     * and handles any pending auto-play.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter a;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio217935));
        }
        else
        {
            a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same;

                same = playlist.isSamePlaylist(audioService.getPlaylist());

                // A requested track plays only when the service is stopped, or paused on a
                // different playlist, so an ongoing playback is not cut off. autoPlayTrack is
                // consumed either way.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !same))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no auto-play and no pending start, the method returns here and
                // pendingPlaylistStart keeps its value.
                if (!pendingPlaylistStart)
                    return;

                boolean same;

                same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !same))
                    playTrack(0);
            }

            pendingPlaylistStart = false;
        }
    }

    /**
     * A saved preference wins, then this playlist's mode, then the service's mode, then
     * SEQUENTIAL. The saved value must be an enum name as written by setPlaylistMode, because
     * valueOf throws on anything else.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);

        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Only the saved preference counts here, with OFF as the default. The loaded-playlist handlers
     * stamp this value onto each new list.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);

        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Publishes the current playlist through the manager's static setter before starting the SAVE
     * action, because the save request itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent;
        String filename;

        filename = "Radio217935_playlist.json";

        intent = new Intent("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.action.SAVE", null, this, Radio217935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);

        Radio217935_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Carries the current track position and state from the service's playlist over to the freshly loaded one
    private void syncWithServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.checkState runs before the comparison with this screen's list.
                Playlist.checkState();

                // When the service's list is neither this screen's list nor the same playlist as
                // newList, the method returns without handing newList to the service. The service
                // keeps its own list in that case.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;

                    int pos = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its row still holds the track the
                    // service reports. Otherwise newList is searched first by item and then by
                    // uri. For example, a track moved from row 3 to row 5 is found at 5.
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            pos = newList.indexOf(audioItem);

                            if (pos == -1)
                                pos = newList.indexOfUri(audioItem.uri);
                        }
                        else
                            pos = -1;
                    }

                    if (newList.isValidIndex(pos))
                        newList.setCurrentIndex(pos);
                }

                // Copying the service's state lets row indicators show playing or paused on the
                // loaded list.
                newList.playbackState = audioService.getState();
            }

            // The service gets newList when it held no list, held this screen's old list, or held
            // the same playlist as newList.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the current one,
     * takes the saved modes, is matched to the service, and is shown. NOT_LOADED falls back to
     * expanding from resources, and an error status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist list;

            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean same = true;

                // same is worked out before the list is replaced, against the old list. A service
                // without a playlist counts as same, but a missing service never does.
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    same = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                list = Radio217935_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // The manager's loaded list replaces ours. Repeat is taken from getRepeatMode
                    // and shuffle from getShuffleMode, so the modes in the loaded list are
                    // overwritten here.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    // A loaded list is saved again right away. The expanded branch does not do
                    // this, because that request already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (same)
                    {
                        // Reached only when same is true, which requires a non-null audioService.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // If the service is paused on this list, the blinker restarts, as in the
                    // connection callback.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else
            if ("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable file, the list is rebuilt from resources, and that expansion also
                // saves the file.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean same = true;

                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    same = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                list = Radio217935_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();

                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else
            if (!"com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateStr;

                stateStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (stateStr != null)
                {
                    PlaylistStatus state;

                    // STATUS must name a PlaylistStatus. Only ERROR_EXPANDING is acted on, by
                    // stopping the spinner.
                    state = PlaylistStatus.valueOf(stateStr);

                    switch (state)
                    {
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
     * Keys for the instance-state bundle. Changing a value means a bundle saved under the old key
     * is no longer read back.
     */
    private final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private final String KEY_IT_IS_SCROLLY = "TrackInfoScrollY";
    private final String KEY_STATUS_TEXT = "StatusText";
    private final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Used for streams: a null tag title means the item's own title is used, and empty artist,
     * album and year strings hide those sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        showTrackInfo(item, metadata, null, "", "", "");
    }

    // A file's tags give the title, when it has one, and the album, artist and year.
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String title, final String album, final String artist, final String year)
    {
        // Clearing these first means a later cancel or onDestroy finds no task to act on.
        trackInfoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null)
        {
            // The dialog update is posted to mainHandler, so it runs on the thread that created
            // the activity after the current callback returns.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DOWNLOADING_INFO_DIALOG);

                    String shoutcast;

                    // Metadata compared by reference with StreamMetadata.empty(), or null, leads
                    // to the file path, where a non-empty tag title replaces the item title and no
                    // stream status is shown.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;

                        shoutcast = "";
                    }
                    else
                    {
                        String NEWLINE = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // Example: title "Jazz One" with song title "Radio X" gives "Jazz One", a
                        // blank line, then "Radio X".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += NEWLINE + NEWLINE + metadata.getSongTitle();

                        // A status of 0 reads as offline and any other value as online. Below it
                        // come one line each for current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        if (metadata.status == 0)
                            shoutcast = getString(R.string.metadata_status_offline);
                        else
                            shoutcast = getString(R.string.metadata_status_online);

                        shoutcast = shoutcast + NEWLINE
                            + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                            + NEWLINE + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                            + NEWLINE + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                            + NEWLINE + getString(R.string.metadata_bitrate,
                                metadata.bitrate)
                            ;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Empty artist, album and year, as for a stream, hide their sections when the
                    // dialog is prepared.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;

                    trackInfoDescription = item.description;

                    // Scroll goes back to the top, because the content belongs to a new track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. When lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean probablyNew;

        probablyNew = (html != null && !html.equals(lastBadHtml));

        return probablyNew;
    }

    /**
     * Checks for the file under the cache service's directory. A null or empty name, or no bound
     * cache service, gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it. Its loops stop early once the task is cancelled.
         */
        Radio217935 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.audioCacheService != null)
            {
                // Storage and network are checked once per run, so all rows are judged against the
                // same conditions.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as the current
                    // item. isCurrent is only used together with samePlaylist, so it has no effect
                    // in that case.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A row marked cached loses that mark when storage is gone or the
                                // file is missing. A DOWNLOADED row not yet marked becomes cached
                                // if its file exists, and is reset to NONE if it does not.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setOnDevice(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setOnDevice(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows start downloading only when the network is
                                // connected, and only for downloadable non-stream tracks. A row
                                // still marked PLAYING or STREAMING that is not the service's
                                // current track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.startDownload(track.uri);
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is neither
                            // playing nor paused, the row is left as it is.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the disk checks run. A cached row whose file exists
                    // is skipped, and every other matching row is updated and counted as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String url = track.uri;

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setOnDevice(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setOnDevice(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boolean is boxed on return, and onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The list is redrawn only when some row's cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
