/*
 * Drives a radio playlist screen: it shows the playlist in a RecyclerView, controls playback
 * through a bound AudioService, and mirrors that service's state in the play, pause, time and
 * title views. The playlist is built either straight from resource arrays or, when expandable, by
 * Radio55961_PlaylistManager. That manager is asked by intent to load or expand, answers with
 * local broadcasts, and hands the Playlist object over through its static current-playlist slot.
 * onCreate builds the views and starts loading, onStart binds the audio service and registers
 * three receivers, and onStop saves, unbinds and unregisters, so the playlist and audioService
 * fields are shared by every callback in between. Context-menu actions set ringtones after a
 * write-settings then storage permission chain, share text, manage cached downloads and open a
 * track info dialog that background lookup tasks fill in.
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

/**
 * refreshPlaylistView passes this into the PlaylistAdapter constructor, so the adapter can report
 * row taps and row context menus back through the two adapter interfaces implemented here, while
 * the transport buttons use the View.OnClickListener side.
 */
public class Radio55961 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's entry for each playlist item with the files on storage and
     * with the audio service's playback state, off the UI thread. doInBackground returns a Boolean
     * telling whether any entry was changed, and onPostExecute uses it to decide whether the list
     * needs redrawing. doInBackground reads activity.playlist without checking activity itself, so
     * the activity field must be assigned before execute is called.
     */
    final class MetadataLoadTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.cacheService != null)
            {
                // Storage state and connectivity are sampled once per run, so a change partway
                // through the loop is not seen until the next run.
                boolean storageReady = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if(activity.audioService != null)
                {
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and playingThisPlaylist is false, so the playback-state step below is
                    // skipped for every item and only the cache reconciliation runs.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is tested on each pass, so a cancel from onStop ends the scan
                    // early; whatever changes were made so far are still reported through changed.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry flagged as on the device loses that flag when storage
                                // is not mounted or its file is gone from the cache directory. A
                                // present file leaves the entry untouched.
                                if(cacheItem.cached)
                                {
                                    if(!(storageReady && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setOnDevice(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading only when the network is
                                // connected and the item is downloadable and not a live stream.
                                // When the network is down a QUEUED entry also fails the next
                                // test, so nothing happens to it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.startDownload(item.uri);
                                } else
                                if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING while
                            // playing a stream, PLAYING while playing anything else, PAUSED while
                            // paused. In any other state, such as stopped, continue skips the item
                            // and its status is left as it was. This step runs even when the uri
                            // had no cache entry.
                            if(playingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheState playState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the on-device reconciliation runs: no
                    // download is started and no playback state is written.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    // File still present, so nothing changes for this entry and
                                    // the loop moves on without marking a change.
                                    if(storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setOnDevice(uri, false);
                                } else
                                {
                                    // Entries neither flagged on the device nor DOWNLOADED need no
                                    // reconciliation.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.cacheService.setOnDevice(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Stays false when the playlist or the cache service is missing, so onPostExecute then
            // leaves the list alone.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // doInBackground always returns an autoboxed boolean, so this cast and the unboxing
            // below do not fail. The adapter is redrawn only when the task was not cancelled,
            // something changed and the list exists.
            Boolean result = (Boolean)obj;
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * The activity whose playlist, services and list the task works on; the task never assigns
         * it itself.
         */
        Radio55961 activity;
    }

    /**
     * Turns the audio service's local broadcasts into updates of the title, play/pause buttons,
     * seek bar and elapsed time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action is ignored while the service holds a different playlist, so playback
            // started from another screen never drives these controls.
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a state string that is not a
                // PlaybackState name, and NullPointerException when the STATE extra is missing.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // Preparing a new track: the title comes from the service, the pause button shows,
                // blinking stops and the seek bar and time start again from 0:00.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // The title is blanked on stop unless it currently holds the no_track text, so
                    // that message survives a stop.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // Paused shows the play button and starts the blinking time, which stopTimeBlink
                // ends on the next Preparing, Stopped or Playing state.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // The list is redrawn after every state change so row state marks follow the
                // player; recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // seekBar is looked up only by resetProgress and cleared in onStop, so it can be null
            // here; then only the time text moves. A missing position extra reads as 0, shown as
            // 0:00.
            if("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is Stopped and the title is not already no_track, so a stopped
                // player does not show a stale track name.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action passes this test; TRACK_CHANGED and any other action end
            // without effect. A null error message leaves the title unchanged.
            if(!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Handles results from Radio55961_PlaylistManager. The intents carry only the outcome, and the
     * playlist itself is read from Radio55961_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if(loaded)
            {
                // The service is not handed the new playlist when there is no service, or when it
                // holds a different non-null playlist, so loading here never takes over playback
                // started elsewhere. A service with no playlist at all is updated.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                // A loaded playlist starts with the repeat mode from getRepeatMode, and with the
                // shuffle mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist is read from the manager's static slot. When it is null this
                // branch still returns, and nothing changes.
                Playlist loadedPlaylist = Radio55961_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    // playlist is replaced before syncServicePlaylist runs, so that method's
                    // equals test compares the service's playlist against the new object.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written straight back through the manager with the
                    // current shuffle and repeat modes.
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused player of this playlist resumes the time blink, since the new
                    // playlist replaced the one the blink was started for.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
                return;
            }
            // No saved playlist was available, so it is built again from the resource arrays by an
            // expand request.
            if("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same hand-over as a load, but without saving, because the expand intent already asks
            // the manager to save, and without refreshing the now-playing views. The refresh
            // action view is collapsed even when no playlist came back.
            if("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio55961_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED and other actions end without
            // effect.
            if(!"com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws on a status that is not a PlaylistStatus name. Only an expand
                    // error needs handling here, to stop the refresh spinner.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(status);
                    switch(loadState)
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
        }
    }


    /**
     * Sets the defaults the rest of the class tests against: -1 means unset for themeColor, the
     * pending permission request pair, rotation and autoPlayTrack. Handler() binds to the Looper
     * of the thread that runs this constructor.
     */
    public Radio55961()
    {
        themeColor = -1;
        pendingRequestCode = -1;
        pendingRequestType = -1;
        audioMode = PlaybackMode.STREAM;
        toast = null;
        toolbarThemeColor = 0xdfffffff;
        toolbarSwatchColor = 0xdfffffff;
        serviceBound = false;
        bindPending = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareOnActionBar = true;
        titleBlinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is expected to be a ServiceBinder; serviceRef.get() can return null,
                // which is why every use of audioService below is null-checked.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startTimeBlink();
                // When the service already holds this playlist, its instance is adopted so the
                // list shows the service's current index and state. When the service holds none or
                // an empty one, this playlist is handed over. A non-empty foreign playlist is left
                // alone.
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track asked for by the launch intent is played once, then autoPlayTrack
                    // returns to -1 so a later reconnect does not replay it. needsRefresh is
                    // cleared as well, so the first-track fallback below does not also run.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsRefresh = false;
                        return;
                    }
                    // Otherwise the first track plays when needsRefresh is set.
                    if(needsRefresh)
                    {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is expected to be a ServiceBinder holding the cache service. The
                // shared audio_cache.dat is selected before this screen's own cache file is
                // merged.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeCache("Radio55961_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Losing the cache service also drops pendingTask, along with the bound flag.
                cacheBound = false;
                pendingTask = null;
            }
        };
        // Toggles the elapsed time between visible and invisible while playback is paused.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    // INVISIBLE keeps the view's space in the layout, so the controls do not
                    // shift while the time blinks.
                    if(titleBlinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Polls the playback position once a second while playing. Each run re-posts itself on a
        // view and stops re-posting as soon as the service is no longer playing. updateNowPlaying
        // starts the first round.
        progressRunnable = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // getPosition returns -1 when there is no position; the time then reads
                        // 0:00.
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // The re-post goes through whichever view is available, the seek bar or
                        // the time view, so the next run lands on the UI thread.
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000L);
                        return;
                    }
                    int position = audioService.getPosition();
                    if(position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title with any of artist, album and year in
     * parentheses, separated by commas and in that order. For example, title Song, artist A and
     * year 1999 with no album give Song (A, 1999), and album B with year 2001 alone give Song (B,
     * 2001). Without a title the uri is used. The result is always passed through the listening_to
     * string, even for a null item, where the text is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the title after one space, so the shared text
                // also carries the stream address.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else
            {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and item index before anything else, so the rationale dialog or the
     * system permission callback can finish the job later. With permission already held, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;
        // A result other than PERMISSION_GRANTED means storage access must be asked for first.
        // The ringtone work then runs from onRequestPermissionsResult.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after an earlier refusal where the user did not
            // choose never to be asked again; an explanation dialog is shown first in that case.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                        // Any answer other than the positive button drops the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is used as the permission request code, so
                            // onRequestPermissionsResult can map it back to the ringtone type
                            // through its switch.
                            ActivityCompat.requestPermissions(Radio55961.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            // The request code passed in doubles as the permission request code; the pending pair
            // is kept until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the three ringtone types, the only values
        // getRingtoneTypeName accepts: ringtone, notification sound and alarm sound.
        switch(requestCode)
        {
        case 1:
            setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the manager service to read the saved playlist file. maxAgeMillis is forwarded as
     * MAX_AGE_MILLISECS; onCreate passes 86400000, which is 24 × 60 × 60 × 1000, one day. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.LOAD", null, this, Radio55961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55961_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used for live streams, which carry no album, artist or year tags.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * The task reference and pending item are cleared first. A later cancel of the progress dialog
     * then finds no task, and a saved state does not restart the lookup. The dialog work is posted
     * to the Handler made in the constructor, so it runs on that thread. A file's tags give the
     * album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year)
    {
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata, album, artist, year);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. StreamMetadata.empty()
     * is compared by reference and treated like null, meaning no stream data. With metadata, title
     * Station and song Tune give Station, two line separators, then Tune, and the stream text gets
     * five lines: status, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata, String album, String artist, String year)
    {
        String shoutcastText;
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A status of 0 reads as offline, any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blank for a stream, so onPrepareDialog hides those sections.
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist. GONE removes the hidden button from the layout, so the other
     * takes its place. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the file is
     * looked up by name in the cache service's directory.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * False for a null uri or for the uri saved in lastBadHtml. onPrepareDialog uses it to decide
     * whether a stream's metadata is fetched or the dialog opens at once with none.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On Android 6.0 and later, writing system settings needs the user to turn it on in a system
     * screen. The positive button opens that screen with request code 50, and onActivityResult
     * then continues with the storage check using the pending pair saved here. Any other answer
     * clears the pair.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri limits the system settings screen to this application's own
                    // entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    // Points the service at the newly loaded playlist, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkState();
                // The same object needs only the state copy below. A different object that is not
                // the same playlist makes the method return without touching the service.
                // Otherwise the service's current index is carried over, or searched for again
                // when it no longer points at the service's current item.
                if(!servicePlaylist.equals(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, with the service at index 4 and its current item still at 4,
                    // the new playlist is set to 4 if that index is valid. With index -1 or a
                    // mismatch, the current item is looked up in the new playlist, first as an
                    // item, then by uri.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so its rows show the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One Toast is reused, so a quick series of messages replaces the text instead of
            // queueing.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color -1 means use the text color of the theme's toolbar_theme; when that attribute is
     * missing the previous toolbarThemeColor stays. The swatch color is derived from the theme
     * color. SRC_IN keeps each icon's shape and replaces its pixels with the chosen color.
     */
    private void applyToolbarColor(int color)
    {
        if(color == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                toolbarThemeColor = color;
            }
        } else
        {
            toolbarThemeColor = color;
        }
        toolbarSwatchColor = toolbarThemeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeRes != 0)
            toolbarSwatchColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), toolbarThemeColor);
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null)
            playIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null)
            pauseIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(toolbarThemeColor);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
            timeText.setTextColor(toolbarThemeColor);
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null)
            stopIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setAudioAsRingtone(int index, int ringtoneType)
    {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream. The cellular radio check applies to the ringtone type only. Each
        // failure shows a long toast and stops.
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem audioItem;
                if(playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                else
                    audioItem = null;
                if(audioItem != null)
                {
                    // getRingtoneTypeName throws for any type other than ringtone, notification or
                    // alarm, so callers pass only those three constants.
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The file work runs in SetRingtoneService with the item, the playlist folder
                    // and the type. Its outcome is broadcast as RINGTONE_SET or ERROR to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear it, unlike the title view and
     * the seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The playlist's index moves first, so the service receives a playlist already pointing at the
     * chosen track. Nothing is sent when the adapter has no item at that index or audioService is
     * null, but the index change stays.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the title again, since it
            // writes the title only when that view is null.
            trackTitleView = null;
            // The same play intent binds the service when no binding exists yet.
            // updateNowPlaying then runs from onServiceConnected.
            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the title even when the view is missing; onSaveInstanceState stores it and
     * other code compares it with the no_track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only the ringtone, notification and alarm types are valid. Any other type throws
        // IllegalArgumentException.
        if(ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch(ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns radio_event: Radio lower-cased is radio, then _event is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager receives an empty playlist shell, carrying the path, AUTOMATIC source, the
     * current shuffle mode, repeat OFF and this class name, through its static slot before the
     * service is started. The intent adds the resource array ids for files, titles, descriptions
     * and types, plus the file name and a save flag. The refresh action view runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio55961_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55961/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio55961_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55961_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55961_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55961_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55961_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55961_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position before any autoplay decision.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55961));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. A paused track of this playlist is not restarted and a playing service
                // is never interrupted; autoPlayTrack is cleared either way.
                if(audioService.isStopped() || audioService.isPaused() && !sameAsService)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without an autoplay track or needsRefresh, the method returns and leaves
                // needsRefresh as it was.
                if(!needsRefresh)
                    return;
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAsService)
                    playTrack(0);
            }
            needsRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // One private preferences file holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; Enum.valueOf throws on a saved name that is not a ShuffleMode.
     * Without one, the mode comes from the playlist, then from the service, and SEQUENTIAL is used
     * only when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else
            if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        // An unsaved repeat mode reads as OFF; a saved name that is not a RepeatMode makes valueOf
        // throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode is set on both this screen's playlist and the service's playlist, since they can be
     * separate objects. commit writes the preference synchronously. mode must be non-null because
     * mode.name() is called.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its own setter and the playlist directly, then the name is
     * stored under REPEAT_MODE. mode must be non-null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * getPreferences uses a file private to this activity; with nothing saved the list scrolls to
     * position 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as an
     * empty list, so 0 is stored instead. Nothing is saved at all when layoutManager is null.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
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
     * Forcing VISIBLE after stopping keeps the time from staying hidden when the blink stopped in
     * its invisible phase.
     */
    private void stopTimeBlink()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 this permission was granted at install, so the check always passes there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The seek bar is found lazily here, the only place it is looked up, and onStop clears it
     * again.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount fails this test.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the wish is recorded in
     * startProgressWhenReady and that method starts the animation later. The flag is also saved
     * with the instance state.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the deferred start too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void startTimeBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Acts only while the service holds this playlist. The title is set only when no title view is
     * cached, the time shows 0:00 when the position is -1, and polling starts a second later while
     * playing.
     */
    private void updateNowPlaying()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist goes to the manager through its static slot before the SAVE intent
     * starts. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.SAVE", null, this, Radio55961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55961_playlist.json");
        Radio55961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as the -1 a list reports for no position, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55961");
    }

    /**
     * The menu group id encodes the action and the item id encodes the row position;
     * onContextItemSelected reads both back. Group 6 is track info, 1 to 3 are the ringtone types
     * and 4 is share. The ringtone entry also needs a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio55961_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The permission is re-read through
     * canWriteSettings instead of trusting resultCode, and the ringtone flow continues only when
     * both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRequestType != -1)
                    ensureStoragePermission(pendingRequestCode, pendingRequestType);
            } else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play hands this screen's playlist to the service first, then starts its current
                // track, or track 0 when there is no playlist.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio55961");
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if(id == R.id.prev)
            {
                // When the service holds this playlist the service skips tracks. Otherwise only
                // this playlist's index moves and the list redraws, without starting playback.
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if(id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode)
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // The item is only stored and the progress dialog opened here; onPrepareDialog starts the
        // lookup for pendingInfoItem.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
        // Ringtone, notification and alarm items first need write-settings access, then storage
        // permission; each step keeps the request code and position in the pending pair.
        case 1:
            if(ringtoneAllowed)
            {
                if(canWriteSettings())
                    ensureStoragePermission(1, itemId);
                else
                    requestWriteSettings(1, itemId);
            }
            break;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    ensureStoragePermission(2, itemId);
                else
                    requestWriteSettings(2, itemId);
            }
            break;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    ensureStoragePermission(3, itemId);
                else
                    requestWriteSettings(3, itemId);
            }
            break;

        case 4:
            if(shareAllowed)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        String text = describeItem(audioItem);
                        // describeItem wraps even an empty description in the listening_to string;
                        // the app name from AppTheme is the alternative text.
                        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppName(this, themeColor)) : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so one with
                    // the same intent does not replace an earlier one still held by the cache
                    // service.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55961_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                    // A nested PendingIntent that reloads the saved playlist file travels with the
                    // play intent, alongside the playlist id and the manager's action prefix.
                    Intent loadIntent = Radio55961_PlaylistManager.createLoadIntent(this, "Radio55961_playlist.json");
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(autoplayIntent != null)
                    {
                        // With the cache service bound the download is started by a direct call;
                        // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and the
                        // play PendingIntent.
                        if(cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio55961");
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if(cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        cacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;

        case 13:
            if(playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;

        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio55961");
            break;

        case 16:
            // Pause acts only when this row is the current track of the playlist the service
            // holds.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean removed = false;
                // For the current track of the service's playlist, playback is stopped before its
                // cache status is reset to NONE. Any other row only has its status reset, and only
                // when the cache service is bound.
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if(cacheService != null)
                        cacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                    removed = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                    removed = true;
                }
                if(removed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                    // Without a bound cache service the delete goes through a DELETE intent to
                    // AudioCacheService instead of a direct call.
                    if(cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else
                    {
                        cacheService.delete(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio55961_activity_title);
        // Views are looked up right after super.onCreate, which relies on the layout being set by
        // then.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the unset value from the constructor; the theme id is read from AppTheme once.
        if(themeColor == -1)
            themeColor = AppTheme.getThemeId(this);
        boolean restoringInfo;
        if(bundle != null)
        {
            // A saved pending item means a lookup was in progress, so it counts as restoring track
            // info, just like an open info dialog.
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingInfoItem != null)
                restoringInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringInfo = false;
        }
        Intent intent = getIntent();
        // autoPlayTrack is read only on a fresh launch, so recreation after a configuration change
        // does not play the track again.
        if(intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // While the manager is busy loading or expanding no second request is sent, and the
        // refresh animation is restarted only for an expand.
        if(!Radio55961_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55961_track_types, R.array.Radio55961_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // One day, 86400000 ms, is passed normally and 0 when track info is open or being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else
            {
                // A non-expandable playlist is built here straight from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55961/radio_playlist_3";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio55961_track_files, R.array.Radio55961_track_titles, R.array.Radio55961_track_descriptions, R.array.Radio55961_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else
        {
            // After recreation both flags already came from the bundle, so they are recomputed
            // only on a fresh launch.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio55961_track_types, R.array.Radio55961_track_files);
            if(Radio55961_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id, and onPrepareDialog runs on every
     * showDialog. Id 2 is the track info dialog and id 3 the progress dialog shown while info
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // cancel(true) also interrupts the running task. Clearing pendingInfoItem
                    // stops a saved state from restarting the lookup, and removeDialog makes the
                    // next showDialog build a fresh dialog.
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareOnActionBar the share item always shows in the action bar; otherwise it is
        // removed from the menu.
        if(shareOnActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist, and a start deferred by
        // startRefreshAnimation runs now. Otherwise the field is null, so start and stop have no
        // item to touch.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The info lookup is cancelled so its listener does not open a dialog for a destroyed
        // activity.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch(menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first, so the list can return to it once the expanded
            // playlist is shown.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio55961");
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Without a playlist the repeat items fall through to the superclass as unhandled.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.share:
            String text = "";
            // With a current track in the service, its now-playing text, unless it is the no_track
            // text, plus the uri of a remote item make the text. Otherwise the playlist's current
            // item is described.
            if(audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.isRemote())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + audioItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeItem(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppName(this, themeColor)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            // handled stays false, so super.onOptionsItemSelected also receives the shuffle items
            // after the mode has changed.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        // retainingInstance is set true only in onRetainCustomNonConfigurationInstance and reset
        // here on the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Only fields set by fillTrackInfo or restored from the bundle are shown; the title
            // falls back to track_has_no_title when empty.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, line, text) is shown only when its text is non-empty, and
                // hidden with GONE otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description text
                        // has a height to scroll through; restoring happens only when there is a
                        // description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // The final local lets the listeners below refer to the item after pendingInfoItem
            // changes.
            final AudioItem item = pendingInfoItem;
            if(item != null)
            {
                // Live streams fetch stream metadata only for a uri that isNewHtml accepts;
                // otherwise the dialog opens at once with empty metadata.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {

                            @Override
                            public void onStreamInfo(StreamMetadata result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Kept set while the task runs, so onSaveInstanceState can store it and onCreate
                // can restart the lookup.
                pendingInfoItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year)
                    {
                        showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
                    }
                };
                // Assets are opened as file descriptors under the playlist folder when it is not
                // empty, so folder music and uri a.mp3 give music/a.mp3.
                if(item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    infoTask = assetInfoTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(item, null, "", "", "");
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read through its uri by
                // LocalInfoTask.
                LocalInfoTask urlInfoTask = new LocalInfoTask(fileListener);
                infoTask = urlInfoTask;
                urlInfoTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item there is nothing to look up, so only the progress dialog is
            // removed.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones ensureStoragePermission requests with, one per ringtone
        // type.
        switch(requestCode)
        {
        case 1:
            // grantResults may be empty when the request was interrupted. The pending
            // request is cleared whatever the answer.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is reread after a restart: EXPANDED status expands again,
        // SAVED reloads the file with a one-day maximum age, and any other status does nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus loadstate = Radio55961_PlaylistManager.readStatus(this);
            if(loadstate == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(loadstate == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The keys written here must match those onCreate reads back.
        if(pendingInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The play mode is read again at each start, so a change made elsewhere takes effect when
        // the screen returns.
        audioMode = PodcastPreferences.getPlayMode(this);
        // bindPending stops a second bind while one is already under way.
        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection then sets
            // serviceBound and syncs the playlist.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and sets its field to
        // null, which allows the next onStart to register it again. LocalBroadcastManager delivers
        // only broadcasts sent inside this process.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Refreshes the title, time and buttons at once, even before the service connects; without
        // a service it does nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, since an expand
        // saves its own result.
        if(playlistExpandable && !Radio55961_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again; audioService itself stays
        // set until onDestroy.
        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was found, so the controls keep their background; the text color
        // still goes to applyToolbarColor, where -1 selects the theme color.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private MetadataLoadTask metadataTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo and kept across recreation
     * through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is under way. It is saved with the
     * instance state so onCreate can resume it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * volatile, so a write from another thread is seen by the UI thread that reads it in
     * isNewHtml.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once the service is connected and the playlist view is
     * refreshed; both paths clear it after use.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * acts on it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its buttons and cancel listener set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's instance on connect or
     * by the manager's loaded or expanded one, so other code should not keep an old reference.
     */
    private Playlist playlist;
    private TrackInfoCache pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int themeColor;
    /**
     * The ringtone request and the row index waiting on a permission answer; -1 in both means none
     * is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private PlaybackMode audioMode;
    private Toast toast;
    private int toolbarThemeColor;
    private int toolbarSwatchColor;
    private boolean serviceBound;
    /**
     * True from the moment a bind is requested until onStop unbinds, so onStart does not bind
     * twice.
     */
    private boolean bindPending;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareOnActionBar;
    private boolean titleBlinkOn;
    private final Handler handler;
    private int rotation;
    /**
     * Row to play once the playlist and the service are both ready; -1 means none.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressRunnable;

}
