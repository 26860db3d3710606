/*
 * Runs a radio playlist screen that shows the tracks in a RecyclerView and drives playback through
 * a bound AudioService. Playlist data comes in one of two ways: it is built synchronously from
 * bundled resource arrays, or it is loaded or expanded by Radio180272_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver handles. The activity binds
 * the service and registers its receivers in onStart, and releases both in onStop. State and
 * playback broadcasts from the service refresh the title, time, blinker and play/pause buttons.
 * Context-menu actions for one track run a chain of permission dialogs, a track-info fetch with a
 * progress dialog, cache downloads, or sharing, and these keep pending state in fields across
 * callbacks.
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

/**
 * The activity is its own click listener for the control buttons, and it is also the track-click
 * and context-menu listener of the PlaylistAdapter it creates in refreshAdapter.
 */
public class Radio180272 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	// region Fields
	private static boolean enabled = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Set only by onToolbarSwatchReady when it receives a real background colour, and then used to
	 * paint the music-controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means no theme has been resolved yet; onCreate fills it from AppTheme, and the share
	 * actions use it to look up the app name for the fallback text.
	 */
	int themeId = -1;

	// region Request state

	// Variables used to restore pending operations
	private int pendingRequest = -1;
	/**
	 * Holds a track position together with pendingRequest (1 ringtone, 2 notification, 3 alarm)
	 * while a permission dialog or the system settings screen is open. Both fields are -1 when
	 * nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences at every onStart, so this initial value lasts only until
	 * the first start.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Created lazily by showToast and then reused, so each later message only changes the text of
	 * the same Toast object and shows it again.
	 */
	private Toast toast = null;
	// endregion Request state

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver reference is non-null exactly while that receiver is registered. onStart
	 * registers it only when the reference is null, and onStop unregisters it and sets it back to
	 * null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStop cancels this task and clears the reference, so a sync never outlives a stop.
	 */
	private CacheSyncTask cacheSyncTask;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Display rotation recorded in onCreate; it stays -1 when no default display is available.
	 */
	private int lastRotation = -1;

	// region Audio service binding section
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
	 * onStart from issuing a second bind while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder's weak-style serviceRef, so it can be null even after connecting.
	 * onDestroy clears it, and every use in this class checks for null or goes through
	 * isPlaybackCurrent first.
	 */
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Connection to service object
			ServiceBinder sb = (ServiceBinder)binder;
			// The reference may already be empty, which is why the later steps test audioService
			// for null before using it.
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, and it changes nothing unless the service
			// already holds this screen's playlist.
			updateControls();
			if (audioService != null)
			{
				// When reconnecting to a service that is paused on this playlist, the time display
				// stops blinking.
				if (isPlaybackCurrent())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.stop();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks receives this screen's playlist with auto-play off, so
				// the play button has something to start. playerType 3 is the value this class
				// always assigns to the service.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Set the service playlist from our current list
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Service had a playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// If the service already holds the same playlist, the activity adopts the
						// service's instance, and the adapter with it. The current index and
						// playback state shown then belong to the object the service is actually
						// advancing.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null)
							a.setPlaylist(servicePlaylist);
					}
				}

				// A specific track from the launch intent takes priority over autoPlayFirst. Both
				// flags are cleared after playing, so a later reconnect does not start playback
				// again.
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

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	// endregion Audio service binding section

	// region Audio cache service binding section

	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. The download and delete context actions fall back to
	 * sending intents to AudioCacheService when it is null, while cancel-download and the cache
	 * sync do nothing without it.
	 */
	private AudioCacheService cacheService;
	private TrackInfoCache trackInfoCache;
	/**
	 * When connected, this selects the shared "audio_cache.dat" file first and then merges this
	 * screen's "Radio180272_cache.dat" file into it.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder)
				{
					// Connection to service object
					ServiceBinder sb = (ServiceBinder)binder;
					cacheService = (AudioCacheService)sb.serviceRef.get();
					cacheBound = true;
					cacheService.selectCache("audio_cache.dat");
					cacheService.mergeCache("Radio180272_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					cacheBound = false;
					// The info cache is dropped together with the service link.
					trackInfoCache = null;
				}
			};
	// endregion Audio cache service binding section

	// region Track-info dialog

	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState, reset
	 * to 0 for each newly shown track, and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * A multi-line block of stream status and listener counts built from stream metadata, or ""
	 * when there is none; an empty value hides that dialog section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is in progress. It is
	 * saved in the bundle so a recreated progress dialog (id 3) can find the item again in
	 * onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's uri by isNewHtml. When they are equal, the stream metadata fetch
	 * is skipped and the dialog opens without metadata. Marked volatile because task callbacks may
	 * read it off the main thread.
	 */
	volatile String lastBadHtml;

	// endregion Track-info dialog

	boolean showingTrackInfo;

	// region Playlist-specific

	protected LinearLayoutManager layoutManager;
	// Flag whether this expects to expand the playlist
	private boolean playlistExpandable;
	// Flag whether to start playing first track once playlist is loaded
	private boolean autoPlayFirst;
	// Flag whether retaining instance for restart
	private boolean retainingInstance;
	/**
	 * Assigned in onCreate and never cleared. playTrack, onClick and the receivers call getAdapter
	 * on it without a null check, so it must exist once onCreate has run.
	 */
	protected RecyclerView recyclerView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and the Stopped handling compares it with the no_track string.
	 */
	private java.lang.String statusText;
	/**
	 * This screen's playlist. It is replaced wholesale when the manager reports a load or
	 * expansion, and after a service connection it may be the very instance the service uses.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// If set, autoplay this track when playlist is expanded
	private int autoPlayTrack = -1;
	/**
	 * refreshItem is the menu's refresh entry. refreshPending records an animation request that
	 * arrived before the menu existed, so onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshItem;
	/**
	 * Saved in the bundle as "StartProgressWhenActionReady" so a spinner that was requested
	 * survives recreation.
	 */
	private boolean refreshPending;
	// Flag whether this might need a refresh action
	private boolean needsRefresh;
	// endregion Playlist-specific

	private boolean ringtoneEnabled = false;
	/**
	 * With these initial values the track context menu offers only track info and share entries;
	 * nothing in this class turns the sound options on.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;

	// region Blinker stuff

	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so it posts to the main looper; the dialog work in
	 * showTrackInfo and onPrepareDialog goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time view's visibility. Because blinkOn starts false, the first tick
	 * hides the view and the next shows it. The state receiver starts the timer for Preparing,
	 * Playing and Stopped, and stops it for Paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	// endregion Blinker stuff

	private Runnable progressRunnable = new Runnable()
	{
		// Polls the service position, writes it to the seek bar (if any) and the time text, and
		// re-posts itself after 1000 ms only while the service reports playing, so the chain ends
		// by itself on pause or stop. A position of -1 is shown as "0:00".
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int audioPosition = audioService.getPosition();
					if (audioPosition != -1)
					{
						seekBar.setProgress(audioPosition);
						setTimeText(TimeFormatter.format(audioPosition));
					}
					else
					{
						seekBar.setProgress(audioPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int audioPosition = audioService.getPosition();
					if (audioPosition != -1)
					{
						setTimeText(TimeFormatter.format(audioPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	// endregion

	// region Custom methods
	private void setTimeText(String text)
	{
		// The view is looked up lazily and cached; if the layout has no time_current view, the
		// call does nothing.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is updated before the view lookup, so saved state keeps the text even when no
	 * title view exists.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The pause button is shown only when the service is playing and its playlist is this one.
	 * Otherwise the play button is shown, so at most one of the two is visible.
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		boolean showPause = playing && isPlaybackCurrent();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is refreshed from the service
	 * only while trackTitleView is null, which is the case after playTrack or onStop clears it;
	 * setTrackTitle then caches the view, so later calls leave the title alone.
	 */
	private void updateControls()
	{
		if (audioService != null && isPlaybackCurrent())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int audioPosition = audioService.getPosition();
				setTimeText((audioPosition != -1) ?
						TimeFormatter.format(audioPosition) : "0:00");
				// Starts a one-second polling chain in progressRunnable whenever the service is
				// playing.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	/**
	 * Returns true only if there is an audio service running and it contains the current playlist as its playlist.
	 */
	private boolean isPlaybackCurrent()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Named preference file holding the PLAYLIST_MODE and REPEAT_MODE keys. It is separate from
	 * getPreferences(MODE_PRIVATE), which stores only this activity's scroll position and track
	 * state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored preference wins. Without one, the mode falls back to the playlist's mode, then the
	 * service's, then SEQUENTIAL. For example, a stored "SHUFFLE" yields SHUFFLE even if the
	 * playlist is sequential. valueOf throws IllegalArgumentException for a stored name that is
	 * not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		String storedShuffleMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedShuffleMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
		// valueOf never returns null, so this fallback runs only when no preference was stored.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads only the preference and defaults to OFF; unlike getShuffleMode, it never consults the
	 * playlist or the service.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
		return (storedRepeatMode != null) ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Writes the mode to both the activity's playlist and the service's playlist, which can be the
	 * same object, then persists it with commit (a synchronous write) and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				String prefShuffleModeName = "PLAYLIST_MODE";
				ed.putString(prefShuffleModeName, shuffleMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The service receives the mode through its own setter, while the activity's playlist field is
	 * set directly, and the choice is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				String prefRepeatModeName = "REPEAT_MODE";
				ed.putString(prefRepeatModeName, repeatMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap in the current playlist. After that, the saved scroll position is restored.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			// Create the adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio180272));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}
		restoreScroll();
		// If service is running, start the pending autoplay track.
		if (playlist != null)
		{
			// Pending auto-play runs only once a service is connected; otherwise the flags stay
			// set for onServiceConnected. Playback starts only if the service is stopped, or
			// paused on a different playlist, so active listening is never interrupted.
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					// Example: with the service paused on this same playlist and autoPlayTrack 2,
					// nothing plays, yet autoPlayTrack is still reset to -1.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (autoPlayFirst)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(0);
				}
				else
				{
					return;
				}
				// Reached from both auto-play branches. The branch with neither flag set returns
				// early above.
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * The playlist index is set first, then the item is taken from the adapter, so nothing starts
	 * without an adapter and a bound service. The service gets this playlist with auto-play off
	 * and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(position) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateControls rewrite the title from
			// the service's now-playing text.
			trackTitleView = null;
			// A play request can arrive before binding has finished, so this binds with the same
			// intent; once connected, the controls refresh through onServiceConnected instead.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Defaults to the top of the list when no index has been saved.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * when a playlist exists. Nothing is written before the layout manager exists.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no item is fully visible (for example an empty list); it is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	// Refresh action animation
	private void startRefreshAnimation()
	{
		// If the menu has not been created yet, the request is only recorded and
		// onCreateOptionsMenu replays it.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation does not
	 * start a stale spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, because the intent itself carries only the filename.
	 */
	private void saveCurrentPlaylist()
	{
		Intent pmIntent = new Intent("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.action.SAVE", null, this,
				Radio180272_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180272_playlist.json");
		Radio180272_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	/**
	 * Builds "radio_event" from the lowercased activity type.
	 */
	private static String getEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Starts an asynchronous expansion. This expander adds no tracks, unlike the one in onCreate;
	 * the track arrays go to the manager as resource ids. The result arrives as PLAYLIST_EXPANDED,
	 * or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent pmIntent = new Intent("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio180272_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio180272/radio_playlist_30";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist firstPlaylist = expander.build();
		// The manager must hold the starting playlist before the EXPAND intent is delivered.
		Radio180272_PlaylistManager.setCurrentPlaylist(firstPlaylist);

		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio180272_track_files);
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio180272_track_titles);
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio180272_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio180272_track_types);
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180272_playlist.json");
		// Asks the manager to write the expanded list to the JSON file, which is why the EXPANDED
		// handler does not save it again.
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the JSON playlist file, passing maxAgeMillis along. A
	 * PLAYLIST_LOADED broadcast installs the result, while PLAYLIST_NOT_LOADED makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent pmIntent = new Intent("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.action.LOAD", null, this,
				Radio180272_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180272_playlist.json");
		pmIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(pmIntent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// If the service has no playlist, the new one is simply handed over with no index or state
		// copied.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service already runs this activity's playlist object, the current index
				// is left alone and only the state is copied. A different object that is not the
				// same playlist makes the method return without touching the service.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the current item is searched for in the new list, first as
					// an item and then by uri. Example: the service was at index 4 but its track
					// now sits at 6 in the new list, so indexOf yields 6.
					int i = servicePlaylist.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							i = newPlaylist.indexOf(currentItem);
							if (i == -1)
								i = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							i = -1;
						}
					}
					// A result of -1 fails isValidIndex, so the new playlist keeps whatever index
					// it already had.
					if (newPlaylist.isValidIndex(i))
					{
						newPlaylist.setCurrentIndex(i);
					}
				}
				// Copying the service's state lets the adapter render the playing, paused or
				// stopped state of the current row correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A null uri counts as not new, and so does one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String text)
	{
		return (text != null && !text.equals(lastBadHtml));
	}

	/**
	 * Passing empty album, artist and year makes onPrepareDialog hide those three sections.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		showTrackInfo(item, metadata, "", "", "");
	}

	/**
	 * May be called from task callbacks, so all dialog work is posted to the main-thread handler.
	 * Clearing the task and item first keeps the progress dialog's cancel listener and
	 * onSaveInstanceState from treating the fetch as still running. A file's tags give the album,
	 * artist and year.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown.
					removeDialog(3);
					// The shared empty instance from StreamMetadata.empty() counts as no metadata,
					// the same as null, and yields only the item title and no stats section.
					if (metadata == null || metadata == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: an item titled "Station" with song title "Song" gives
						// "Station", two line breaks, then "Song"; an empty song title leaves just
						// "Station".
						String separator = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
								(item.title + separator + separator + metadata.getSongTitle()) :
								item.title;
						// A non-zero status selects the online text, followed by current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						trackInfoShoutcast = getString((metadata.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields above must be set first, because onPrepareDialog(2) copies them
					// into the views.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone device for ringtones. The first failure shows a long toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setSound(int pos, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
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
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pending pair is recorded first so that the permission result or the dialog listeners can
	 * resume or clear it. Request codes 1, 2 and 3 mean ringtone, notification and alarm, and must
	 * match onRequestPermissionsResult.
	 */
	private void setSoundWithStorageCheck(int requestCode, int pos)
	{
		pendingRequest = requestCode;
		pendingTrackIndex = pos;
		// If the permission is missing, either a rationale dialog is shown, whose OK button
		// re-requests the permission with pendingRequest as the code, or the permission is
		// requested directly. Either way the work continues in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// The permission has been denied previously
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display an educational UI
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Dialog's "yes", continue to request permission.
										ActivityCompat.requestPermissions(
												Radio180272.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest);
										break;
									// The negative button falls through to default so it clears
									// the pending pair just like any other button.
									case DialogInterface.BUTTON_NEGATIVE:
										// Dialog's "no", terminate operation.
									default:
										pendingRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// No explanation needed; request permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission is granted.
			switch (requestCode)
			{
				case 1:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// Ignore
					break;
			}
			// With the permission already granted, the sound is set synchronously, so the pending
			// pair can be cleared at once.
			pendingRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when WRITE_SETTINGS is missing. The dialog's OK opens this package's system settings
	 * page with request code 50. onActivityResult then checks the permission again and resumes
	 * through setSoundWithStorageCheck, so the storage permission is asked for second.
	 */
	private void setSoundWithWriteSettings(int requestCode, int pos)
	{
		pendingRequest = requestCode;
		pendingTrackIndex = pos;
		// Display an educational UI
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						Intent intent;
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
								// The pending request is resumed in onActivityResult.
								startActivityForResult(intent, 50);
								// Returning here keeps the pending pair alive for
								// onActivityResult; all other buttons drop it below.
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								// Dialog's "no", terminate operation.
							default:
								break;
						}
						pendingRequest = -1;
						pendingTrackIndex = -1;
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button argument. Back or
	 * an outside touch reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only the three RingtoneManager types used in this class have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}
	// endregion Custom methods

	// region Stuff broken out for style devs

	private boolean canWriteSettings()
	{
		// WRITE_SETTINGS is a runtime grant only from Android M on, so earlier versions always
		// report true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager is treated as a phone; only PHONE_TYPE_NONE rules
		// ringtones out.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A colour of -1 means the toolbar theme's text colour should be used. If the theme attribute
	 * does not resolve, primaryColor keeps its previous value. onCreate passes -1, and
	 * onToolbarSwatchReady passes the swatch accent colour.
	 */
	private void applyTheme(int color)
	{
		int toolbarTheme;
		if (color == -1)
		{
			// Use the accent color of the toolbar theme.
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// secondaryColor falls back to the primary colour, and it is computed here, but only
		// primaryColor is applied to the views below.
		secondaryColor = primaryColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView image;
		TextView text;
		// The play, pause and stop icons are tinted with SRC_IN and the title and time texts
		// recoloured; views missing from the layout are skipped.
		image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(primaryColor);
		}

		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	// endregion Stuff broken out for style devs

	// region Methods overridden from MivorioActivity

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio180272_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The shared static checker decides reachability using the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share entry is pinned to the toolbar with its icon, or removed from the menu
		// entirely.
		if (shareInToolbar)
		{
			MenuItem item = menu.findItem(R.id.share);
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
		// The refresh entry exists only while needsRefresh is set. A spinner requested before the
		// menu existed is started here now that refreshItem is available.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Initialize the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Views are looked up after super.onCreate, which calls this class's setContentView
		// override.
		super.onCreate(savedInstanceState);
		// Custom initialization
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio180272_activity_title);
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			// The stub is replaced with the radio controls layout. NO_ID lets the inflated root
			// keep its own id, and the controls bar is hidden if inflation returns nothing.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields and wired to onClick; buttons missing from the layout
		// are skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// customized list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
		// saves layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = AppTheme.getThemeId(this);
		// Handle restoring settings
		boolean showingTrackInfo = false;
		// The local showingTrackInfo is the restored value. gettingTrackInfo is true when a fetch
		// was still in progress at save time; both decide the max age of the playlist load below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means a fetch was in progress; keeping it lets onPrepareDialog(3)
			// restart the fetch for the recreated progress dialog.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String statusText = savedInstanceState.getString("StatusText");
			this.statusText = statusText;
			if (statusText != null)
				setTrackTitle(statusText);
			// The refresh flags and the expandable flag come from the bundle, so a recreated
			// activity does not need to query the manager again.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// The auto-play track is read only on a fresh launch, so a recreation does not start
			// the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayFirst is always off at creation; only a launch extra can request auto-play.
		autoPlayFirst = false;
		// If the manager is already loading or expanding, no new request is sent; the result
		// arrives through the receiver registered in onStart.
		boolean loadingPlaylist =
				Radio180272_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingPlaylist)
		{
			// For an expandable playlist, the saved JSON is loaded and the refresh action is
			// offered.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio180272_track_types, R.array.Radio180272_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// The max age is 86400000 ms normally, but 0 while the info dialog is being
				// restored or a fetch is pending.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist from the bundled resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the adapter can be created at once.
				expander.path = "Radio180272/radio_playlist_30";
				expander = expander.addTracks(this,
						R.array.Radio180272_track_files, R.array.Radio180272_track_titles,
						R.array.Radio180272_track_descriptions, R.array.Radio180272_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// Note that the repeat mode is set to OFF here; only the shuffle mode comes from
				// preferences.
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are recomputed; on recreation
			// they were already restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio180272_track_types, R.array.Radio180272_track_files);
				needsRefresh = playlistExpandable;
			}
			// A spinner that was running before recreation is shown again while the expansion is
			// still in progress.
			if (Radio180272_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyTheme(-1);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by setSoundWithWriteSettings. If the grant
		// was given and a request is pending, the flow continues with the storage check; otherwise
		// the pending pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequest != -1 && pendingTrackIndex != -1)
					setSoundWithStorageCheck(pendingRequest, pendingTrackIndex);
			}
			else
			{
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		boolean handled = false;
		// The share text prefers the service's now-playing title (ignoring the no_track
		// placeholder), with the uri of a remote item appended after a space. Without a track in
		// the service, the text is built from the playlist's current item. If the result is still
		// empty, it falls back to the app name.
		if (id == R.id.share)
		{
			AudioItem audioItem = null;
			String text = "";
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					text = getString(R.string.listening_to, title);
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// getListeningText always wraps its result in the listening_to string, so this
				// branch never leaves the text empty.
				text = getListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved first so that the refreshAdapter run after expansion
			// scrolls back to the same row.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio180272");
			handled = true;
		}
		else if (id == R.id.goto_current_track)
		{
			// This entry only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		else if (id == R.id.shuffle_mode_off)
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		else if (id == R.id.repeat_mode_all)
		{
			// The repeat entries are marked handled only when a playlist exists. The shuffle
			// entries and repeat entries without a playlist leave handled false, so they are also
			// passed to super.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				handled = true;
			}
		}
		else if (id == R.id.stop)
		{
			handled = true;
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
		}
		// Any item not handled here is offered to the base class.
		handled = (handled || super.onOptionsItemSelected(item));
		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is stored only while a fetch is running; onCreate treats its presence as a
		// pending fetch.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's ScrollView, and only while the dialog
		// is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The play mode is read again on every start, so changes made elsewhere take effect on
		// return.
		playbackMode = PodcastPreferences.getPlayMode(this);
		// BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE 3 are
		// in the bind intent, but bindService itself does not call onStartCommand.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			// The connection result arrives asynchronously in
			// serviceConnection.onServiceConnected.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// All receivers use LocalBroadcastManager, so they receive only broadcasts from within
		// this app process.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Controls are refreshed right away in case the service is already connected from earlier.
		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is written back on every stop, unless the manager is already
		// saving.
		if (playlistExpandable && Radio180272_PlaylistManager.readStatus(this) != PlaylistStatus.SAVING)
			saveCurrentPlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens only when connected. serviceBinding is reset here so the next onStart
		// binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		// The cached views are dropped so they are looked up again after restart; a null
		// trackTitleView also makes updateControls rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch here keeps a late callback from touching the dialogs of a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause lets restoreScroll return to the same row the next time the
		// adapter is refreshed.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag stays true until the next onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart. EXPANDED triggers a new expansion,
		// SAVED reloads the file with the day-long max age, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio180272_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
	{
		// A background of -1 is ignored. The accent colour goes to applyTheme, where -1 means
		// using the toolbar theme colour instead.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyTheme(accentColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setSoundWithStorageCheck. An empty grantResults array, which is
		// what a cancelled request returns, counts as denied. Other codes go to the base class.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, whether granted or not.
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}

	// endregion Methods overridden from MivorioActivity

	// region Dialogs

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Dialog 2 is the track-info dialog, built once around the inflated trackInfoView.
			// Both OK and cancel clear showingTrackInfo so the dialog is not reopened after
			// recreation.
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView =
						factory.inflate(R.layout.audio_track_info, null);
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
			}
			break;
			// Dialog 3 is an indeterminate progress dialog shown while info is fetched;
			// onPrepareDialog starts the fetch itself.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(Radio180272.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// This acts only while a task exists. If the task has already finished,
						// showTrackInfo has cleared it and removes the dialog itself.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Each call repaints the dialog from the trackInfo fields, so a reused dialog
				// shows the latest track. Nothing is changed while showingTrackInfo is false.
				if (showingTrackInfo && trackInfoView != null)
				{
					String value;
					TextView titleText =
							(TextView)trackInfoView.findViewById(R.id.title_text);
					// A missing or empty title is replaced by the track_has_no_title string.
					value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					if (titleText != null)
						titleText.setText(value);

					// The optional sections below (artist, album, year, stream stats, description)
					// each show their heading, divider and text only for a non-empty value, and
					// hide all three otherwise.
					value = trackInfoArtist;
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
					if (value != null && value.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(value);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					value = trackInfoAlbum;
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
							(TextView)trackInfoView.findViewById(R.id.album_text);
					if (value != null && value.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(value);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					value = trackInfoYear;
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
							(TextView)trackInfoView.findViewById(R.id.year_text);
					if (value != null && value.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearDivider != null)
							yearDivider.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(value);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearDivider != null)
							yearDivider.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					value = trackInfoShoutcast;
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (value != null && value.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastDivider != null)
							shoutcastDivider.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(value);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastDivider != null)
							shoutcastDivider.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					value = trackInfoDescription;
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descText =
							(TextView)trackInfoView.findViewById(R.id.description_text);
					if (value != null && value.length() > 0)
					{
						if (descHeading != null)
							descHeading.setVisibility(View.VISIBLE);
						if (descDivider != null)
							descDivider.setVisibility(View.VISIBLE);
						if (descText != null)
						{
							descText.setText(value);
							descText.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the new description text
							// has been laid out; an immediate scrollTo could be clamped to the old
							// content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
					}
					else
					{
						if (descHeading != null)
							descHeading.setVisibility(View.GONE);
						if (descDivider != null)
							descDivider.setVisibility(View.GONE);
						if (descText != null)
							descText.setVisibility(View.GONE);
					}
				}
			}
			break;
			case 3:
			{
				// Dialog 3 starts the info fetch for trackInfoItem. Live items use
				// StreamInfoTask, unless their url equals lastBadHtml, in which case they are
				// shown without metadata. Assets use AssetInfoTask. All other items use
				// LocalInfoTask.
				final AudioItem item = trackInfoItem;
				// This runs on each prepare of dialog 3, including a prepare after recreation with
				// a restored trackInfoItem.
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose uri differs from lastBadHtml gets a metadata fetch;
						// a matching one opens the dialog at once with empty metadata.
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.Listener cb = new StreamInfoTask.Listener()
							{
								@Override
								public void onStreamInfo(StreamMetadata result)
								{
									StreamMetadata metadata = StreamMetadata.empty();
									// The callback uses the result only when it is non-null
									// and a StreamMetadata; anything else shows empty
									// metadata.
									if (result != null)
									{
										Object metadataObj = result;
										if (metadataObj != null)
										{
											if (metadataObj instanceof StreamMetadata)
												metadata = (StreamMetadata)metadataObj;
										}
									}
									showTrackInfo(item, metadata);
								}
							};
							// The task is stored before execute so that the progress dialog's
							// cancel listener can reach it.
							StreamInfoTask task = new StreamInfoTask(cb);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						TrackInfoTask.Listener cb = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoReady(String title, String album, String artist, String year)
							{
								StreamMetadata metadata = StreamMetadata.empty();
								showTrackInfo(item, metadata, album, artist, year);
							}
						};
						// Asset tracks are opened from the app's assets. The playlist folder is
						// prefixed when set: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(cb);
							trackInfoTask = task;
							try
							{
								String filename = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									filename = playlist.folder + "/" + filename;
								AssetFileDescriptor fd = getAssets().openFd(filename);
								task.execute(fd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the dialog opens without album, artist or year.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							// Any other track is read through LocalInfoTask using its uri.
							LocalInfoTask task = new LocalInfoTask(cb);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is removed through a post, after
					// the current prepare call has returned.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
			default:
				break;
		}
	}

	// endregion Dialogs

	// region PlaylistAdapter.OnTrackClickListener

	@Override
	public void onTrackClick(final int position)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio180272");
	}

	// endregion PlaylistAdapter.OnTrackClickListener

	// region PlaylistAdapter.OnItemContextMenuListener

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected decodes both.
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return;
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The info entry is offered only when the row has an item; a missing item gets only
			// the generic header.
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtones can only be set on phone devices.
		if (ringtoneEnabled && isPhoneDevice())
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		// Each entry depends on its flag; ringtones also need a phone device.
		if (notificationEnabled)
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

	}

	// endregion PlaylistAdapter.OnItemContextMenuListener

	// region Helper methods

	private String getListeningText(AudioItem currentItem)
	{
		// Builds the text shared for a track. Example: title "Song", album "A", year "1999" and no
		// artist give "Song (A, 1999)". A remote item appends " " and its uri. An item with no
		// title uses its uri alone, and a null item still gets the listening_to wrapper around "".
		String title = "";
		if (currentItem != null)
		{
			title = currentItem.title;
			if (title != null && title.length() > 0)
			{
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Optional parts are comma-separated in a fixed order (album, artist, year), and
				// the parentheses appear only when at least one part exists.
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				if (currentItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}
			}
			else
			{
				if (currentItem.uri != null && currentItem.uri.length() > 0)
				{
					title = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	// endregion Helper methods

	// region View.OnClickListener

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		// Play hands this playlist to the service and starts the current index, or 0 without a
		// playlist; pause and stop just send the matching service action. All three need a bound
		// service.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio180272");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next are sent to the service when it holds this playlist. Otherwise
			// only the playlist's own index moves and the list is redrawn to mark the new current
			// row.
			if (isPlaybackCurrent())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaybackCurrent())
			{
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles from the value getShuffleMode returns, so a stored
			// preference decides which way it flips.
			int stringId;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				stringId = R.string.audio_shuffle_is_on;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(stringId));
			}
			else
			{
				stringId = R.string.audio_shuffle_is_off;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(stringId));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			int stringId;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, based on the playlist's
			// own mode rather than the stored preference.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					stringId = R.string.repeating_current_song;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(stringId));
					break;
				case ONE_TRACK:
					stringId = R.string.repeating_all_songs;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(stringId));
					break;
				case ALL_TRACKS:
					stringId = R.string.repeat_is_off;
					setRepeatMode(Playlist.RepeatMode.OFF, getString(stringId));
					break;
				default:
					break;
			}
		}
	}

	// endregion View.OnClickListener

	// region Context menu support (for individual tracks)

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position from onCreateItemContextMenu; -1 marks an entry that
		// is not from this adapter, and it goes to the base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// The sound entries first check WRITE_SETTINGS; without it the settings screen is
			// visited before the storage check. Codes 1 to 3 carry the request through the whole
			// chain.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithStorageCheck(1, position);
					else
						setSoundWithWriteSettings(1, position);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithStorageCheck(2, position);
					else
						setSoundWithWriteSettings(2, position);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithStorageCheck(3, position);
					else
						setSoundWithWriteSettings(3, position);
				}
				break;
			// Shares the text of the chosen row, or shows a toast when the row or the playlist is
			// missing.
			case 4:
			if (shareEnabled)
			{
				String text = "";
				Intent sendIntent = null;
				AudioItem currentItem = ((playlist != null) ?
						playlist.getItem(position) : null);
				if (currentItem != null)
				{
					text = getListeningText(currentItem);
					if (text.length() == 0)
						text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
					sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
				{
					if (playlist != null)
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
			// Storing the item and then calling showDialog(3) starts the fetch in onPrepareDialog;
			// the info dialog follows from showTrackInfo.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download, then play: a PendingIntent that plays this position through AudioService
			// is built, along with a nested PendingIntent that reloads the playlist file, and both
			// are given to the cache service, or sent as a DOWNLOAD intent with AUTOPLAY when the
			// cache service is not bound.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download the track, then play it once it is cached.
						int requestCode = IdGenerator.next();
						// The local copy shadows the field for the rest of this case.
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent intentToPlay = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null,
								this, AudioService.class);
						intentToPlay.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
						intentToPlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							intentToPlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
						intentToPlay.putExtra(
								"com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
								Radio180272_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intentToPlay.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);

						Intent playlistLoadIntent = Radio180272_PlaylistManager.newLoadIntent(this, "Radio180272_playlist.json");
						intentToPlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						// Each PendingIntent gets a fresh request code from IdGenerator, so two
						// downloads cannot resolve to the same PendingIntent and overwrite each
						// other's extras.
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intentToPlay, 0);
						if (playIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri,
										false, true, playIntent);
							}
							else
							{
								Intent intent =
										new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio180272");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without playing. Live streams and items that are not downloadable are
			// skipped.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
						{
							// can't download it
						}
						else
						{
							Intent intent = null;
							if (cacheService == null)
							{
								intent =
										new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								cacheService.startDownload(audioItem.uri);
							}
						}
					}
				}
				break;
			// Cancelling a download needs a bound cache service; without one the request is
			// ignored.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both play entries behave like tapping the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio180272");
				break;
			// Pause and stop are sent only when this row is the service's current track of the
			// same playlist.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			// Stops the row if it is playing and resets its cache status code to 0 when the cache
			// service is bound. The list is redrawn only when one of these changes happened.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setStatusCode(playlist.getUri(position), 0);
						isPlaying = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setStatusCode(playlist.getUri(position), 0);
							isPlaying = true;
						}
					}
					if (isPlaying)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the row's cached file, directly through the cache service or by a DELETE
			// intent to it.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						Intent intent = null;
						if (cacheService == null)
						{
							intent =
									new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// endregion Context menu support (for individual tracks)

	// region BroadcastReceivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service holds this playlist, which also means
		 * nothing happens before the service connects.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackCurrent())
				return;
			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; valueOf throws for a missing or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing and Playing show the pause button and start the blinker, and
					// Preparing also resets the time to 0:00. Paused stops the blinker. Stopped
					// resets the position, keeps the blinker running over 0:00, and clears the
					// title unless it is already the no_track text.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateControls();
						setPlayPauseVisible(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null)
							blinkTimer.stop();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						setPlayPauseVisible(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// The list is redrawn after any state change so the current row shows the new
				// state.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing SEEK_POSITION extra is treated as 0.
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
				// Empty text becomes the no_track string. While the service is stopped, incoming
				// text is blanked if a status text other than no_track is already shown.
				String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Erase text if we are stopped and a status text is set.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title until the next text or state
				// broadcast.
				String error = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, so the service's playlist is
				// compared with the old one.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is read from the manager's static holder and becomes this
				// screen's playlist.
				Playlist playlistCopy = Radio180272_PlaylistManager.getCurrentPlaylist();
				if (playlistCopy != null)
				{
					playlist = playlistCopy;
					// Repeat comes from getRepeatMode() on load, shuffle from getShuffleMode().
					playlist.repeatMode = repeatMode;
					// The stored repeat and shuffle choices override whatever the file contained.
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					saveCurrentPlaylist();
					// When the service had no playlist or the same playlist as before, the new
					// instance is given to it directly as well.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					// Just makes sure the blinker is not blinking, in case it wasnt handled already.
					if (audioService != null)
					{
						if (isPlaybackCurrent())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
									blinkTimer.stop();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too-old file leads to a full expansion from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the load handler, except the list is not saved again, because the
				// manager was asked to save after expanding. The spinner stops even if no playlist
				// arrived.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistCopy = Radio180272_PlaylistManager.getCurrentPlaylist();
				if (playlistCopy != null)
				{
					playlist = playlistCopy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only a failed expansion needs handling here, which means stopping the spinner.
				// valueOf throws for a status name that is not a PlaylistStatus.
				String statusString =
						intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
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

	// endregion BroadcastReceivers

	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Reads everything through this field, so it must be set before execute.
		 */
		Radio180272 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			// Brings the cache states of the playlist's items in line with the files on disk and
			// with the service's playback, and returns a Boolean telling onPostExecute whether the
			// list needs a redraw.
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if (activity.playlist == null || activity.cacheService == null)
			{
				return changed;
			}
			boolean networkConnected;
			boolean storageMounted;
			storageMounted = isExternalStorageMounted();
			networkConnected = NetworkState.isConnected();
			if (activity.audioService != null)
			{
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays a different playlist, its current item is replaced by
				// AudioItem.empty(), so isNowPlaying is computed against that rather than against
				// the service's track.
				AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				// The loop checks isCancelled before each item, so onStop's cancel ends the pass
				// early.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean isNowPlaying =
								(item.isSameAs(currentItem));
						// Only items the cache already knows are checked against the disk and for
						// stale play states.
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								// `found` requires mounted storage as well as an existing file, so without it
								// every pinned item is disabled here.
								boolean found = storageMounted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (!found)
								{
									activity.cacheService.setOnDevice(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean found = storageMounted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (found)
								{
									activity.cacheService.setOnDevice(uri, true);
								}
								else
								{
									// A track marked as downloaded whose file cannot be found (or
									// that is checked without mounted storage) drops back to NONE.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are re-requested only while a network is connected,
							// and never for live streams or tracks that cannot be downloaded.
							if (networkConnected && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.startDownload(item.uri);
							}
							// If we are not playing and cache still says we are, set state to stopped.
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark is reset to STOPPED unless that item
								// is the service's current track on this playlist.
								if (!samePlaylist || !isNowPlaying)
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (samePlaylist && isNowPlaying)
						{
							// Mirror the service's playback state in the cache state of the current track.
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setStatus(uri, (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a service, only the file checks run; there are no re-queued downloads
				// and no play-state changes.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								boolean found = storageMounted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (!found)
									activity.cacheService.setOnDevice(uri, false);
								else
								{
									// A cached item whose file exists needs no change, so it skips
									// setting changed.
									continue;
								}
								changed = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean found = storageMounted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
								if (found)
								{
									activity.cacheService.setOnDevice(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// `result` is the Boolean returned by doInBackground. The list is redrawn only when
			// something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged pass leaves the list alone, as does an activity
			// without a RecyclerView.
			if (isCancelled() || !changed || activity.recyclerView == null)
				return;
			RecyclerView.Adapter a = activity.recyclerView.getAdapter();
			if (a == null)
				return;
			a.notifyDataSetChanged();
		}
	}

}
