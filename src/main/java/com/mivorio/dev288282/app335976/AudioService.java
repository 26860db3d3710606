/*
 * Owns one MediaPlayer and the current Playlist, and changes state only on the main thread: start
 * commands and the player's callbacks arrive there, and the static playlist hooks post to a
 * main-looper Handler. A PLAY for a playlist the service does not hold stores a pending id and
 * index, fires the caller's PendingIntent to get that playlist loaded, and waits for
 * onPlaylistLoaded. startItem always builds a new player and prepares it asynchronously, and
 * onPrepared starts it. Completion or an error then either advances the playlist or ends in
 * stopPlayback. setState copies every state into the playlist and broadcasts it together with
 * playerType.
 */
package com.mivorio.dev288282.app335976;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. Screens bind to it for its state and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService. Every change is told through a
 * local broadcast (STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * ERROR). While a track is loaded the service is in the foreground with a notification that opens
 * the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev288282.app335976.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app335976.extra.";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' static calls; null while none runs. */
    private static AudioService instance;

    /** The kind of screen that drives the player; it travels with each STATE_CHANGED broadcast. */
    public int playerType;

    /**
     * The list the transport actions work on. Its id also serves as the class name of the owning
     * screen in the notification.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Starts as Stopped. Only setState changes it, so the playlist's copy and the STATE_CHANGED
     * broadcasts always follow it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by requestPlaylist. onPlaylistLoaded clears it when it uses it, and setAutoPlay(false)
     * clears it from outside.
     */
    private boolean autoPlay;
    /**
     * Together with pendingTrackIndex, this describes the waiting PLAY request; null and -1 mean
     * no request is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A playlist manager has loaded a playlist. If a PLAY request is waiting for that playlist and
     * auto-play is still on, the service takes the playlist and plays the requested track. May be
     * called from any thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the check and the post use the same service even if onDestroy
        // clears the field in between.
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        // Posted to the main looper, so the pending fields are only touched on the thread that
        // also handles start commands.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A load for another playlist, or one that arrives after the request was dropped,
                // no longer matches pendingPlaylistId and is ignored.
                if (loaded.id == null || !loaded.id.equals(service.pendingPlaylistId)) return;
                int trackIndex = service.pendingTrackIndex;
                service.pendingPlaylistId = null;
                // The pending fields are cleared even when autoPlay is off, so a later load of the
                // same id does not start playback.
                service.pendingTrackIndex = -1;
                if (service.autoPlay) {
                    service.autoPlay = false;
                    // The playlist is set before play, so play checks the index against the new
                    // list.
                    service.setPlaylist(loaded);
                    service.play(trackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded the given playlist into a new one. A PLAY request waiting for
     * that playlist is dropped, as its track index points into the list before expansion. May be
     * called from any thread.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance;
        if (service == null || source == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a request waiting for this playlist is dropped; the current playlist and
                // any playback are left alone.
                if (source.id != null && source.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the static hooks can reach this service; onDestroy clears it only
        // while it still points to this service.
        instance = this;
        // The main looper is used, not a new thread, so posted work runs in turn with the
        // lifecycle callbacks and needs no locking.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing playback notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding updates playerType, and keeps the old value when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // -1 is never a valid index, so a PLAY without an index falls back to the first track.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A null playlist id, or one equal to the held playlist's id, plays from the playlist
            // already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The request is for a playlist the service does not hold: it is loaded first,
                // and onPlaylistLoaded plays the track.
                requestPlaylist(playlistId, trackIndex,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist decides whether there is a previous track; false leaves playback and
            // the screens untouched.
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // Not sticky: a service the system kills is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the service leaves the foreground, so a destroyed service
        // holds no MediaPlayer.
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * These action strings let bound screens build start intents for this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist the transport actions work on. A track that is playing keeps playing until the
     * next PLAY, PREVIOUS or NEXT.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a PLAY request that waits for its playlist to load still starts once the playlist
     * arrives. A screen that takes over the player turns it off.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the service reports SEQUENTIAL and OFF, and setRepeatMode has no
        // effect.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded in the player: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    /**
     * The track playing or paused, or the last one played; null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True when the current track comes over the network rather than from a file or an asset.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the current track in milliseconds, or -1 while no prepared track is loaded.
     */
    public int getPosition() {
        // Only Playing and Paused have a prepared player; in Stopped the player field is null.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The length of the current track in milliseconds, or -1 while unknown (as for a live stream).
     */
    public int getDuration() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored unless the track is prepared. The broadcast carries the requested
        // position, not one read back from the player.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /**
     * Releases the player and goes to Stopped; the current track is kept as the last one played.
     */
    public void stopPlayback() {
        // The player is released first, so receivers of the Stopped broadcast already see hasTrack
        // return false.
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // Position 0 is broadcast so the screens move their position display back to the start.
        broadcastPosition(0);
        setNowPlayingText("");
        // Bound screens keep the service alive; otherwise it ends here.
        stopSelf();
    }

    private void requestPlaylist(String playlistId, int trackIndex, PendingIntent loadIntent) {
        // A newer request replaces any earlier pending one, so only the last playlist asked for is
        // played.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        autoPlay = true;
        // Without a load intent, the request waits for some other caller to load that playlist and
        // call onPlaylistLoaded.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Cleared so that a late load of the canceled playlist cannot start playback.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                broadcastError(getString(R.string.audio_service_error_loading_playlist));
            }
        }
    }

    /**
     * Plays the track at trackIndex, or the first track when the index is not in the playlist. The
     * current track, when paused, resumes instead, and when already playing or preparing goes on.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_error_no_tracks));
            return;
        }
        // For example, index 7 in a 5-track list, or -1, plays track 0.
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // If the same track (same uri, title and type) is paused, it resumes; if it is Preparing
        // or Playing, it is left as it is and not restarted.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                // Refreshed so the notification icon changes from pause to play.
                showNotification();
            }
            return;
        }
        // The playlist's index moves before the new player starts, so NEXT and PREVIOUS count from
        // this track.
        playlist.setCurrentIndex(trackIndex);
        startItem(item);
    }

    private void pause() {
        // Only a started player can pause, so in any other state the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    /**
     * After PREVIOUS or NEXT moved the playlist's index: a loaded player moves to the new current
     * track, a stopped one only tells the screens of the new track.
     */
    private void changeTrack() {
        AudioItem item = playlist.getCurrentItem();
        // Without a loaded player, or without a current item, no playback starts; the screens only
        // learn that the track changed.
        if (player != null && item != null) {
            startItem(item);
        } else {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        }
    }

    private void startItem(AudioItem item) {
        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The stream type is set before the data source and prepareAsync, which is when
        // MediaPlayer takes it into account.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // An empty or null title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // The state, TRACK_CHANGED and the notification go out before preparing, so the screens
        // show the new track while it loads.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        showNotification();
        try {
            if (item.isAsset()) {
                // An asset sits in the playlist's folder, when it has one.
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; without a folder
                // the uri itself is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor file = getAssets().openFd(path);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // setDataSource has already taken what it needs from the descriptor, so the
                // descriptor is closed at once.
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation is asynchronous; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops playback and broadcasts an error that
            // names the track.
            failPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A prepared track starts at once; the service has no prepared-but-idle state.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /**
     * At the end of a track the playlist moves on by its shuffle and repeat modes; playback stops
     * when it has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_ENDED, unlike the MANUAL used by the NEXT action, tells the playlist that the
        // advance is automatic.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failPlayback() {
        // The title is read before stopPlayback so the message can name the track that failed.
        String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        // The error goes out after the Stopped broadcast, so screens see the stop first.
        broadcastError(getString(R.string.audio_service_error_playing, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist so that code holding the playlist can read the playback state
        // without the service.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Carries playerType so receivers can compare it with their own kind of player.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receiver filters must accept that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the now-playing text in the foreground notification; a tap opens the screen that owns
     * the playlist.
     */
    private void showNotification() {
        // A paused track shows the pause icon, and every other state shows the play icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // A playlist's id is the class name of the screen that owns it.
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // SINGLE_TOP reuses the owning screen when it is already on top. UPDATE_CURRENT
            // refreshes the existing pending intent, and FLAG_IMMUTABLE is added only from Android
            // M on, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags))
                    .setContentText(playlist.title);
        }
        Notification notification = builder.build();
        // startForeground with the same id again updates the one notification in place.
        startForeground(R.id.audio_player_notification, notification);
    }
}
