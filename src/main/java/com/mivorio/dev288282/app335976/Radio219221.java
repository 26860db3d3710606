/*
 * Shows a list of radio and audio tracks and controls playback through a bound AudioService, with
 * downloads handled by AudioCacheService. The playlist is either built at once from four resource
 * arrays or loaded and expanded by the Radio219221_PlaylistManager service, which answers with
 * local broadcasts that PlaylistManagerReceiver handles. Playback changes come back through
 * AudioServiceReceiver broadcasts and a one-second position poller, and most UI updates apply only
 * while the service plays this activity's own playlist. onStart binds the service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters, so broadcasts are handled
 * only between those two calls. Track context menus start several chains: ringtone setting
 * (write-settings screen, then storage permission, then SetRingtoneService), cache actions, and a
 * track-info dialog whose data is fetched by a background task.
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
 * Serves as the click listener for the play, pause and stop buttons, and as the adapter's listener
 * for track taps and per-row context menus.
 */
public class Radio219221 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Each context-menu entry is added with one of these constants as its group id and the track's
	 * playlist position as its item id, and onContextItemSelected switches on the group id and
	 * reads the position back from the item id.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND= 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_STREAM = 12;
	private static final int CONTEXT_MENU_CACHE_STOP = 13;
	private static final int CONTEXT_MENU_CACHE_PLAY_NOCACHE = 14;
	private static final int CONTEXT_MENU_CACHE_STREAM_NOCACHE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_AUDIO_FILE = 19;

	/**
	 * Used both as the pending action code in permissionRequestCode and as the request code passed
	 * to requestPermissions, so onRequestPermissionsResult can map each one back to a
	 * RingtoneManager type.
	 */
	private static final int STORAGE_PERMISSION_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_ALARM = 3;

	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme.getThemeId,
	 * and the share actions pass it to AppTheme.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Hold the pending ringtone action while permission dialogs or the system settings screen are
	 * open; -1 means nothing is pending. permissionRequestType holds the track's playlist index,
	 * not a ringtone type.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Ids for managed dialogs: showDialog with one of these ids reaches onCreateDialog once per
	 * id, then onPrepareDialog on each showing.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_BUSY = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to go on with
	 * the storage-permission step.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * The activity's playlist; onServiceConnected may swap it for the service's own instance when
	 * both describe the same list, and the manager receiver replaces it after a load or expand.
	 */
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are filled before showDialog(DIALOG_TRACK_INFO),
	 * read in onPrepareDialog, and kept in the instance-state bundle so the dialog can be redrawn
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the busy dialog is shown; null when no fetch is
	 * pending. It is kept in the bundle too, and onCreate treats a restored value as a reason to
	 * load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info query gave no metadata; isNewHtml skips a new query for
	 * it. It is volatile, so a write made from any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean sessionFirstRun = true;

	/**
	 * File name the manager uses for the saved playlist; it is sent with LOAD, SAVE and EXPAND
	 * requests and with the reload intent attached to cache-play requests.
	 */
	private static final String PlaylistSaveRestore_FILENAME = "Radio219221_playlist.json";
	/**
	 * Shared preferences that hold REPEAT_MODE and PLAYLIST_MODE. The list scroll position goes to
	 * the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.AudioActivity";

	/**
	 * True when the track arrays need the manager to expand them. It decides between loading and
	 * building the playlist in onCreate, and it turns on saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the service and the playlist are ready. It is consumed and
	 * cleared by onServiceConnected or refreshTrackList, whichever sees both first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable and kept in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * True while the track-info dialog is open. It is cleared by the dialog's OK and cancel
	 * listeners, and on recreation it makes onCreate load the playlist with a max age of 0 instead
	 * of one day.
	 */
	boolean showingTrackInfo;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced in onStart by the stored play mode.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Last text put in the track-title view. It is kept even when the view is missing, saved in
	 * the bundle, and compared against the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Tint for the control icons and texts; applyThemeColor replaces it from the toolbar theme or
	 * the palette swatch.
	 */
	private int controlsColor = -536870913;
	private int controlsColorSecondary = -536870913;
	/**
	 * Background color taken from the toolbar swatch and applied to the controls bar.
	 */
	private int toolbarSwatchColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton stopButton;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is set only when the connection arrives, and bindRequested is set as soon as a
	 * bind is issued; onStart checks both so a bind still in flight is not repeated. onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags gate both the building of the context-menu entries and the handling of a
	 * selected entry, so the check happens twice.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Keeps the share action always visible in the toolbar when true, and removes it from the menu
	 * when false.
	 */
	private boolean showShareAction = true;

	/**
	 * Current phase of the paused-time blink, flipped on each blinkTimer tick.
	 */
	private boolean timeBlinkState = false;
	/**
	 * Created as the activity is constructed, so runnables posted to it run on the main thread.
	 * Background task results are posted through it before they touch dialogs or fields.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
	 * only on a fresh launch and is reset after its first use.
	 */
	private int autoPlayTrack = -1;

	// Audio service
	private AudioService audioService;

	/**
	 * On connect, this takes the service from the binder, redraws the controls, restarts the pause
	 * blink, reconciles the two playlists, and then runs any pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// If the service is already paused on this playlist, the time text starts blinking at
			// once instead of waiting for the next Paused broadcast.
			if((audioService != null) &&
					isPlayingCurrentPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if(blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// An empty service gets this activity's playlist. If the service already holds the
			// same list, the activity adopts the service's instance so that current index and
			// state match what is playing, and the adapter is pointed at it. A different list in
			// the service is left alone.
			if((playlist != null) && (audioService != null)) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// If the service has no playlist yet, give it ours
				if((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(oldPlaylist)) {
					playlist = oldPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(oldPlaylist);
					}
				}

				// A specific track request wins over the generic play-first request. Both flags
				// are cleared so a later reconnect does not start playback again.
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps the last reference, so code that checks
		// only audioService for null still reaches it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Audio cache service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, this selects the shared cache file and then merges this activity's own cache
	 * file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio219221_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Cleared when the cache service disconnects.
	 */
	private StatusListener cacheListener;

	// Blink TextView when paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			if(currentTimeView == null) {
				return;
			}

			currentTimeView.setVisibility(timeBlinkState ? TextView.VISIBLE : TextView.INVISIBLE);
			timeBlinkState = !timeBlinkState;
		}
	});

	// Media playback progress updater
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if(audioService != null) {
				if(seekBar != null) {
					int i = audioService.getPosition();
					// -1 means the service has no position. The seek bar still receives the -1,
					// while the text shows 0:00.
					if(i != -1) {
						seekBar.setProgress(i);
						setTimeText(TimeFormatter.format(i));
					}
					else {
						seekBar.setProgress(i);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						// Rescheduled on the seek bar's view when one exists, and otherwise on the
						// time view in the branch below.
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				int i = audioService.getPosition();
				if(i != -1) {
					setTimeText(TimeFormatter.format(i));
				}
				else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onTrackClick(int position) {

		// Negative positions, such as -1 for a row the adapter cannot place, are ignored.
		if(position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		// The analytics event is logged only after the play request has been issued.
		Analytics.logEvent("Radio", "Play", "Radio219221");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// No menu is built without a playlist or for an invalid index, so the handler never
		// receives these groups for such positions.
		if(playlist == null) {
			return;
		}

		if(playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// Only a resolvable item gets its own title as header and a track-info entry;
			// otherwise the generic header is shown and only the permission-gated entries remain.
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, which hasTelephony reports true when no
			// TelephonyManager is returned.
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {

		if(v == null) {
			return;
		}

		int id = v.getId();
		// Play hands this activity's playlist to the service, replacing whatever it held, and
		// starts it at the playlist's current index, or at 0 without a playlist. Nothing happens
		// while the service is not bound.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if(playlist != null) {
					index = playlist.getCurrentIndex();
				}
				i.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
				i.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio219221");
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if(id == R.id.prev) {
			if(isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {

			if(isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {

			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or a null mode counts as
			// OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Entries built by onCreateItemContextMenu always carry a valid position, so an item id of
		// -1 marks an entry from elsewhere and goes to the superclass.
		int itemId = item.getItemId();
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId()) {

			case CONTEXT_MENU_RINGTONE:
				if(! ringtoneAllowed) {
					break;
				}
				// Writing system settings is checked first (it always passes before Android M).
				// When it is missing, the settings screen is opened and onActivityResult resumes
				// with the storage step.
				if(canWriteSystemSettings()) {
					requestStoragePermissionThenSet(STORAGE_PERMISSION_RINGTONE, itemId);
				}
				else {
					requestWriteSettingsThenSet(STORAGE_PERMISSION_RINGTONE, itemId);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if(! notificationAllowed) {
					break;
				}
				if(canWriteSystemSettings()) {
					requestStoragePermissionThenSet(STORAGE_PERMISSION_NOTIFICATION, itemId);
				}
				else {
					requestWriteSettingsThenSet(STORAGE_PERMISSION_NOTIFICATION, itemId);
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if(! alarmAllowed) {
					break;
				}
				if(canWriteSystemSettings()) {
					requestStoragePermissionThenSet(STORAGE_PERMISSION_ALARM, itemId);
				}
				else {
					requestWriteSettingsThenSet(STORAGE_PERMISSION_ALARM, itemId);
				}
				break;

			case CONTEXT_MENU_SHARE_TRACK:
				if(! shareAllowed) {
					break;
				}

				// Builds share text from the tapped item; it falls back to the app name in the
				// listening_to message when the built text is empty, and it toasts instead of
				// sharing when the item or playlist is missing.
				Intent shareIntent = null;
				int errorMessage = 0;

				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if(audioItem != null) {

						String postMessage = buildNowPlayingText(audioItem);

						if(postMessage.length() == 0) {
							String theme = AppTheme.getAppName(this, themeColor);
							postMessage = this.getString(R.string.listening_to, theme);
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, postMessage);
					}
					else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
				}
				else {
					errorMessage = R.string.error_no_playlist;
				}
				if(errorMessage != 0) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}

				if(shareIntent != null) {
					startActivity(shareIntent);
				}
				break;

			// Only the item is stored and the busy dialog shown; onPrepareDialog for DIALOG_BUSY
			// starts the actual fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_BUSY);
					}
				}
				break;

			case CONTEXT_MENU_CACHE_PLAY:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Cache-play applies only to downloadable items that are not live streams;
					// other items fall through silently and still return true.
					if((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
						// Each PendingIntent gets a fresh request code, because with flags 0 the
						// system returns an existing PendingIntent of the same action and
						// component, with its old extras, when the request code also matches.
						int pendingIntentId = IdGenerator.next();
						Playlist curPlaylist = this.playlist;
						String title = audioItem.title;

						// Create a command intent that will be used to start the service
						Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
						if(curPlaylist != null) {
							serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", curPlaylist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio219221_PlaylistManager.getActionPrefix());
						if((title != null) && (! title.isEmpty())) {
							serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
						}
						// The service intent carries its own PendingIntent that reloads the saved
						// playlist file, so the service can rebuild the list after the download
						// even if this activity is gone.
						Intent loadIntent = Radio219221_PlaylistManager.createLoadIntent(this, PlaylistSaveRestore_FILENAME);
						serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);

						if(pendingIntent != null) {
							// A bound cache service is told directly to download and then fire the
							// play intent. Otherwise the cache service is started with DOWNLOAD
							// and AUTOPLAY extras that carry the same intent.
							if(audioCacheService != null) {
								// Download the file and play it
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								// Start the AudioCache service to download the file and start the AudioService on completion
								Intent i = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio219221");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_MENU_CACHE_STREAM:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Same item checks as cache-play, but the file is only downloaded into the
					// cache and no playback follows.
					if((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
						if(audioCacheService != null) {
							// Download the file
							audioCacheService.startDownload(audioItem.uri);
						}
						else {
							// Start the AudioCache service to save the file and leave it in cache
							Intent i = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			case CONTEXT_MENU_CACHE_STOP:
				if(playlist != null) {
					// Cancelling needs a bound cache service; without one the selection is
					// ignored.
					if(audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			// Both no-cache entries play the track directly through the service, bypassing the
			// cache.
			case CONTEXT_MENU_CACHE_PLAY_NOCACHE:
			case CONTEXT_MENU_CACHE_STREAM_NOCACHE:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio219221");
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track, so the menu cannot stop a different track.
				if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case CONTEXT_MENU_STOP:
				if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case CONTEXT_MENU_RESET:
				if((audioService != null) && (playlist != null)) {
					// The player is stopped only when the row is the track in play. The cache
					// entry is reset to NONE whenever the cache service is bound, and the rows are
					// redrawn if either change happened.
					boolean stopPlayer = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if(stopPlayer) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
					}

					boolean needSave = false;
					if(audioCacheService != null) {
						audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
						needSave = true;
					}
					else if(stopPlayer) {
						needSave = true;
					}

					if(needSave) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_DELETE_AUDIO_FILE:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						// Start the AudioCache service to delete the file and the cache entry
						if(audioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
						else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// True covers every handled group, including those that left early because a flag or
		// object was missing.
		return true;
	}

	/**
	 * Remembers the action and track, then either acts at once when storage permission is held, or
	 * asks for it. The answer comes to onRequestPermissionsResult with the code as request code,
	 * and the stored index is then used there.
	 */
	private void requestStoragePermissionThenSet(final int code, final int index) {

		permissionRequestCode = code;
		permissionRequestType = index;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the app's own OK/Cancel dialog comes
			// first, and the system request is made only after OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code is read from the field at click time, so it
								// still matches the stored pending action.
								ActivityCompat.requestPermissions(Radio219221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the pending action so a later
								// result cannot act on it.
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		}
		else {
			// Maps the request code to a RingtoneManager type; an unknown code sets nothing but
			// still clears the pending state.
			switch(code) {
				case STORAGE_PERMISSION_RINGTONE:
					setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case STORAGE_PERMISSION_NOTIFICATION:
					setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_PERMISSION_ALARM:
					setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Stores the pending action, then asks the user to allow system-settings writes. OK opens the
	 * system screen for this package with WRITE_SETTINGS_REQUEST, and the step continues in
	 * onActivityResult; Cancel or dismiss clears the pending action.
	 */
	private void requestWriteSettingsThenSet(final int code, final int index) {

		permissionRequestCode = code;
		permissionRequestType = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						final String packageName = "com.mivorio.dev288282.app335976";
						intent.setData(Uri.parse("package:" + packageName));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case WRITE_SETTINGS_REQUEST:
				// The result code is ignored, and permission is checked again, because the
				// settings screen returns no useful result. With permission granted and an action
				// stored, the flow moves on to the storage-permission step.
				if(canWriteSystemSettings()) {
					if((permissionRequestCode != -1) && (permissionRequestType != -1)) {
						requestStoragePermissionThenSet(permissionRequestCode, permissionRequestType);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case STORAGE_PERMISSION_RINGTONE:
				// An empty grantResults array, as when the request is interrupted, counts as
				// denied.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsRingtone(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case STORAGE_PERMISSION_NOTIFICATION:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsRingtone(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case STORAGE_PERMISSION_ALARM:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsRingtone(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes passed to the superclass.
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; callers in this class pass
	 * only those.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for the ringtone type. The first failure becomes a toast; if all pass, the item,
	 * folder and type go to SetRingtoneService, whose result arrives as a local broadcast.
	 */
	private void setTrackAsRingtone(int index, int ringtoneType) {

		String errorMessage = null;

		if(isStorageMounted()) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
					}
					else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else {
				errorMessage = getString(R.string.error_no_playlist);
			}
		}
		else {
			errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
		}

		if(errorMessage != null) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio219221_activity_title);

		// The stub is swapped for the radio controls layout. With NO_ID as inflated id, the
		// inflated root keeps its own layout id, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already held and then wired to this activity's
		// onClick.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler view is assumed present; fixed size lets it skip re-measuring itself when
		// adapter contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) {
			themeColor = AppTheme.getThemeId(this);
		}

		// Becomes true when restored state shows the info dialog open or an info fetch pending,
		// which changes the max age used for loading below.
		boolean trackListReady = false;

		// Restore from saved instance state
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackListReady = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				trackListReady = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Intent global parameters
		Intent intent = this.getIntent();
		// Autoplay is read only on a fresh launch, so recreation after rotation does not restart
		// playback.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Restore or create playlist
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from file, while a plain one is
		// built at once from the four resource arrays and shown. While the manager is busy, the
		// activity waits for its broadcast and shows the spinner.
		if(! Radio219221_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio219221_track_types, R.array.Radio219221_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// A fresh launch with no dialog passes 86400000 ms (one day); a restored open or
				// pending info dialog passes 0.
				long refreshThreshold = (!showingTrackInfo && !trackListReady) ? 86400000L : 0L;
				loadPlaylist(refreshThreshold);
			}
			else {
				// Create the playlist from the track arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio219221/radio_playlist_46";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio219221_track_files, R.array.Radio219221_track_titles, R.array.Radio219221_track_descriptions, R.array.Radio219221_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		}
		else {
			// On recreation the flags already came from the bundle, so they are recomputed only
			// for a fresh launch.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio219221_track_types, R.array.Radio219221_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Radio219221_PlaylistManager.isLoadingOrExpanding(this)) {
				// A load or save request is pending
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so the controls take the toolbar theme's text color until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds. The
	 * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.action.LOAD", null, this, Radio219221_PlaylistManager.class);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PlaylistSaveRestore_FILENAME);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();
		}

		// Try to load the playlist if necessary
		if(playlistExpandable) {
			// An EXPANDED status starts a new expansion, and a SAVED status reloads the file with
			// a one-day max age. Any other status leaves the list as it is.
			PlaylistStatus loadState = Radio219221_PlaylistManager.getStatus(this);
			if(loadState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(loadState == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// The pending item is written only when present; a missing key restores as null.
		if(pendingTrackInfoItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outBundle.putString("LastBad7Html", lastBadHtml);

		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog. When no dialog is open the key is
		// left out, and onCreate restores 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is read again on each start, so a change made elsewhere takes effect on
		// return.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding sends a START action with player type 3, and BIND_AUTO_CREATE creates the
		// service if it is not running.
		if((! serviceBound) && (! bindRequested)) {
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so start and stop pairs never register twice.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with the service as far as it is already known;
		// onServiceConnected repeats this once the binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The expanded playlist is saved only when the manager is not already saving or expanding,
		// so two writes to the same file do not overlap.
		if(playlistExpandable) {
			// Try to save the full playlist
			boolean saveThisInstance = ! Radio219221_PlaylistManager.isSavingOrExpanding(this);
			if(saveThisInstance) {
				savePlaylistFile();
			}
		}

		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Only an established binding is undone; bindRequested is reset with it so onStart binds
		// again.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes later code look them up again. A null title view also lets
		// refreshPlaybackUi rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE request
	 * starts, so the service finds it when it handles the request.
	 */
	private void savePlaylistFile() {
		Intent i = new Intent("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.action.SAVE", null, this, Radio219221_PlaylistManager.class);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PlaylistSaveRestore_FILENAME);
		Radio219221_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	public void onDestroy() {

		// Clean up
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is either pinned to the toolbar with its icon or removed entirely,
		// depending on showShareAction.
		if(showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if(shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible, and a spinner requested
		// earlier is started now. Otherwise refreshMenuItem is nulled, so spinner calls only set
		// the flag.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		// Items that set handled to false reach the superclass as well; this includes both shuffle
		// items, and the repeat items when there is no playlist.
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshTrackList can restore
				// it on the new list.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio219221");
				break;

			case R.id.share:
				String nowPlaying = "";

				// The service's now-playing text is preferred unless it is empty or the no_track
				// string, and a remote item's uri is appended. Without a service track, the
				// activity's current item is described instead, and the app name is the final
				// fallback.
				if((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
						nowPlaying = this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.isRemote()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(nowPlaying.length() == 0) {
					String theme = AppTheme.getAppName(this, themeColor);
					nowPlaying = this.getString(R.string.listening_to, theme);
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist == null) {
					handled = false;
					break;
				}
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case R.id.repeat_mode_single:
				if(playlist == null) {
					handled = false;
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case R.id.repeat_mode_all:
				if(playlist == null) {
					handled = false;
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case R.id.stop:
				if(audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			default:
				handled = false;
				break;
		}

		if(handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and current track are stored each time the activity leaves the
		// foreground.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's playback state name and current index. commit writes synchronously before
	 * returning.
	 */
	private void saveListPosition() {

		if(layoutManager == null) {
			return;
		}

		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) {
			return;
		}
		editor.putInt("listIndex", firstVisibleItem);
		if(playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Only the scroll index is read back; the stored state and track are not used here.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs == null) {
			return;
		}
		int firstVisibleItem = prefs.getInt("listIndex", 0);

		if(layoutManager != null) {
			layoutManager.scrollToPosition(firstVisibleItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {

		// -1 means no swatch color; otherwise the controls bar takes the toolbar background so the
		// two match.
		if(bgColor != -1) {
			toolbarSwatchColor = bgColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(titleColor);
	}

	/**
	 * A title color of -1 means the toolbar theme's text color is used; otherwise the swatch title
	 * color is. When the theme attribute resolves to 0, the previous controlsColor stays. The
	 * secondary color is derived from the chosen color, and the play, pause and stop icons and
	 * both texts are tinted with it.
	 */
	private void applyThemeColor(int swatchTitleColor) {

		if(swatchTitleColor == -1) {
			int contentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(contentTheme != 0) {
				controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, contentTheme));
			}
		}
		else {
			controlsColor = swatchTitleColor;
		}

		controlsColorSecondary = controlsColor;

		int contentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(contentTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, contentTheme);
			controlsColorSecondary = ThemeUtils.getSecondaryColor(toolbarContext, controlsColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null) {
			playImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null) {
			pauseImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(controlsColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(controlsColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if(stopImage != null) {
			stopImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch(id) {
			// The busy dialog is indeterminate; cancelling it cancels a running info task, drops
			// the pending item and removes the dialog so the next showDialog builds it fresh.
			case DIALOG_BUSY: {
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);

				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_BUSY);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							// OK and cancel both clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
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

		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Called before each showing; every section is filled from the trackInfo fields,
				// and a section with an empty value has its heading, divider and text hidden
				// together.
				if(showingTrackInfo && (trackInfoView != null)) {
					final View view = trackInfoView;

					TextView titleView = (TextView)view.findViewById(R.id.title_text);
					if(titleView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = view.findViewById(R.id.artist_heading);
					View artistLine = view.findViewById(R.id.artist_line);
					TextView artistView = (TextView)view.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = view.findViewById(R.id.album_heading);
					View albumLine = view.findViewById(R.id.album_line);
					TextView albumView = (TextView)view.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = view.findViewById(R.id.year_heading);
					View yearLine = view.findViewById(R.id.year_line);
					TextView yearView = (TextView)view.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = view.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)view.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = view.findViewById(R.id.description_heading);
					View descriptionLine = view.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)view.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied only when a description is shown,
							// and is posted so it runs after the dialog has laid out its content.
							final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Showing the busy dialog is what starts the fetch: live streams query stream
			// metadata, assets and local files read their tags, and a missing item closes the
			// dialog with a toast.
			case DIALOG_BUSY: {
				AudioItem item = pendingTrackInfoItem;
				if(item != null) {

					if(item.type.isLiveStream()) {
						// Streaming: Get the HTML file with the metadata

						// Only query a URL that didn't fail the last time
						AudioItem savedTrackInfoItem = item;
						// A uri that failed last time is not queried again; the dialog opens at
						// once with empty metadata instead.
						if(isNewHtml(savedTrackInfoItem.uri)) {
							pendingTrackInfoItem = savedTrackInfoItem;
							StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {

								@Override
								public void onStreamInfo(final StreamMetadata metadata) {

									// A result with no metadata records the stream's uri as
									// lastBadHtml, and any other result clears it. Dialog work is
									// posted to the handler.
									lastBadHtml = metadata == null || metadata == StreamMetadata.empty() ? savedTrackInfoItem.uri : null;
									if(handler != null) {
										Runnable deferred = new Runnable() {

											@Override
											public void run() {
												AudioItem item = pendingTrackInfoItem;
												pendingTrackInfoItem = null;
												if(item != null) {
													showTrackInfo(item, metadata);
												}
											}
										};
										// The dialog work runs on the main thread through the
										// handler; showTrackInfo posts once more before touching
										// the dialogs.
										handler.post(deferred);
									}
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(savedTrackInfoItem, StreamMetadata.empty());
						}
					}
					else {

						// Regular asset- or file-based playlist
						AudioItem info = item;
						// File tags fill artist, album and year, while title and description come
						// from the playlist item, and the stream status section is left empty.
						pendingTrackInfoItem = info;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfoReady(String title, String album, String artist, String year) {

								if(handler != null) {
									Runnable deferred = new Runnable() {

										@Override
										public void run() {
											// The info dialog shows the item's title and
											// description with the file's tags.
											removeDialog(DIALOG_BUSY);
											pendingTrackInfoItem = null;
											trackInfoTitle = info.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = info.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									};
									handler.post(deferred);
								}
							}
						};

						// Asset paths are prefixed with the playlist folder when it is not empty;
						// for example folder "radio" and uri "a.mp3" open "radio/a.mp3".
						if(info.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String filePath = info.uri;
								String subFolder = playlist != null ? playlist.folder : null;
								if((subFolder != null) && (! "".equals(subFolder))) {
									filePath = subFolder + "/" + filePath;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(filePath);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									Runnable deferred = new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_BUSY);
											showToast(getString(R.string.metadata_status_file_load_failed));
										}
									};
									handler.post(deferred);
								}
							}
						}
						else {
							LocalInfoTask localInfoTask = new LocalInfoTask(listener);
							trackInfoTask = localInfoTask;
							localInfoTask.execute(new String[]{info.uri});
						}
					}
				}
				else {
					// With no item to look up, the busy dialog is closed on the next loop pass and
					// a toast reports that no track was selected.
					if(handler != null) {
						Runnable deferred = new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_BUSY);
								showToast(getString(R.string.error_no_track_selected));
							}
						};
						handler.post(deferred);
					}
				}
				break;
			}
		}
	}

	/**
	 * False for a null uri or for the uri that last gave no metadata; when lastBadHtml is null
	 * every non-null uri counts as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Fills the dialog fields from stream metadata and opens the info dialog. With real metadata
	 * the song title is added after a blank line and the status section lists online state,
	 * listeners, peak, maximum and bitrate. Without it only the item title is used. Artist, album
	 * and year are always cleared.
	 */
	private void showTrackInfo(final AudioItem info, final StreamMetadata metaData) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null) {
			Runnable deferred = new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_BUSY);

					String text = "";
					if((metaData != null) && (metaData != StreamMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						String title = info.title;
						if(metaData.getSongTitle().length() > 0) {
							title += lineSeparator + lineSeparator + metaData.getSongTitle();
						}
						trackInfoTitle = title;

						// A non-zero status shows the online string; 0 shows offline.
						String status = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						status += getString(R.string.metadata_current_listeners, (Integer)metaData.currentListeners, (Integer)metaData.uniqueListeners) + lineSeparator;
						status += getString(R.string.metadata_peak_listeners, (Integer)metaData.peakListeners) + lineSeparator;
						status += getString(R.string.metadata_max_listeners, (Integer)metaData.maxListeners) + lineSeparator;
						status += getString(R.string.metadata_bitrate, (Integer)metaData.bitrate);
						text = status;
					}
					else {
						trackInfoTitle = info.title;
					}
					trackInfoShoutcast = text;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = info.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(info.uri);
				}
			};
			handler.post(deferred);
		}
	}

	/**
	 * True only when the service is bound and isSamePlaylist matches its playlist to this
	 * activity's; most playback UI updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Defaults to OFF when nothing is saved; valueOf throws if the stored name is not a
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getPlaylistRepeat() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * A saved preference wins, then this playlist's mode, then the service's, then SEQUENTIAL. The
	 * saved name must be a ShuffleMode name or valueOf throws.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if(savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the toast when the message is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the value
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's, which may be the same object, and
	 * stores the name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioServicePlaylist = null;
		if(audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		// Save the value
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio219221_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


	/**
	 * True only when external storage reports MEDIA_MOUNTED; read-only or removed storage counts
	 * as not mounted.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Seeds the manager with a playlist built from an expander with no tracks added (path, source,
	 * modes, owner), then sends EXPAND with the four resource array ids and the file name, asking
	 * it to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio219221_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio219221/radio_playlist_46";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio219221_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio219221_track_files);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio219221_track_titles);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio219221_track_descriptions);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio219221_track_types);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PlaylistSaveRestore_FILENAME);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshSpinner();
	}

	/**
	 * With no menu item yet, the request is only remembered and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshSpinner() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshTrackList() {
		if(recyclerView == null) {
			// Not yet created
			return;
		}
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio219221));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position saved in onPause or before a refresh is restored on the new
		// contents.
		restoreListPosition();

		// Play something if requested
		if((playlist != null) && (audioService != null)) {
			if(autoPlayTrack >= 0) {
				boolean playerMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so a track already playing is not interrupted. The request is cleared
				// either way.
				if(audioService.isStopped() || (audioService.isPaused() && !playerMatches)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending) {
				boolean playerMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playerMatches)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the playlist's current index, then plays through the service only if the adapter can
	 * return an item at that index and a service reference exists.
	 */
	private void playTrackAt(int index) {

		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
			startService(i);
			// Nulled so refreshPlaybackUi rewrites the title for the new track.
			trackTitleView = null;

			// The reference can outlive the binding after onStop or a disconnect, so the play
			// intent is also used to bind again; otherwise the controls are redrawn at once.
			if(! serviceBound) {
				bindRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track if it is in the new list
	private void updateServicePlaylist(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.checkState();
				// When the service holds a different playlist, it must at least match the new one,
				// or nothing is handed over. Its current track is then located in the new list by
				// its stored index, by item equality, or by uri, so a reloaded list keeps playing
				// the same track.
				if(! oldPlaylist.equals(playlist)) {
					if(! oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing; otherwise, for example an index of 3 now holding another track,
					// the item is searched for in the new list.
					if((oldIndex == -1) || ! AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if(oldItem != null) {
							oldIndex = newPlaylist.indexOf(oldItem);
							if(oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The new list takes the service's playback state so the rows show the right state
				// straight away.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
		// telephony.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSystemSettings() {
		// Before Android M the permission is granted at install, so this is always true there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private void showToast(String text) {

		// Empty or null text shows nothing; otherwise the shared Toast is reused.
		if((text == null) || (text.length() <= 0)) {
			return;
		}

		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons and tells them apart by the which value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	private void setTrackTitle(String title) {
		// The text is stored before the view lookup, so saved state and later comparisons see it
		// even when the view is absent.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds the listening_to message from the item. For example, title "Song", album "A" and year
	 * "1999" give "Song (A, 1999)"; a remote item adds a space and its uri. An item without a
	 * title uses its uri, and a null item or missing uri yields the message around an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem oldItem) {

		String text = "";

		if(oldItem != null) {
			String itemTitle = oldItem.title;
			if((itemTitle != null) && (itemTitle.length() > 0)) {
				String fileAlbum = oldItem.album;
				String fileArtist = oldItem.artist;
				String fileYear = oldItem.year;
				boolean useAlbum = (fileAlbum != null) && (fileAlbum.length() > 0);
				boolean useArtist = (fileArtist != null) && (fileArtist.length() > 0);
				boolean useYear = (fileYear != null) && (fileYear.length() > 0);

				if(useAlbum || useArtist || useYear) {
					itemTitle += " (";
					if(useAlbum) {
						itemTitle += fileAlbum;
						if(useArtist) {
							itemTitle += ", " + fileArtist;
						}
						if(useYear) {
							itemTitle += ", " + fileYear;
						}
					}
					else if(useArtist) {
						itemTitle += fileArtist;
						if(useYear) {
							itemTitle += ", " + fileYear;
						}
					}
					else if(useYear) {
						itemTitle += fileYear;
					}
					itemTitle += ")";
				}

				if(oldItem.isRemote()) {
					if(itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += oldItem.uri;
				}

				text = itemTitle;
			}
			else {
				String itemName = oldItem.uri;
				if((itemName != null) && (itemName.length() > 0)) {
					text = oldItem.uri;
				}
			}
		}

		text = this.getString(R.string.listening_to, text);

		return text;
	}

	private void refreshPlaybackUi() {

		// Does nothing unless the service plays this playlist. The title is set only when the
		// title view is not held, and the poller starts when playback is running.
		if((audioService != null) && isPlayingCurrentPlaylist()) {
			if(audioService.hasTrack()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
				if(audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button shows only when playing this activity's playlist; every other case
		// shows play.
		if(isPlaying && isPlayingCurrentPlaylist()) {
			// Hide play button
			if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if(playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			// Show pause button
			if(pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if(pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Show play button
			if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if(playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			// Hide pause button
			if(pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if(pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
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
	 * Runs over the playlist off the main thread, matching cache entries against files on storage
	 * and against what the service is playing, and returns whether the rows need redrawing. The
	 * activity field must be assigned before execute, because it is used without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Radio219221 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			Boolean needRefresh = false;
			Playlist thisPlaylist = activity.playlist;
			if((thisPlaylist != null) && (activity.audioCacheService != null)) {

				boolean storageMounted = isStorageMounted();
				// Queued downloads start only while the network is connected.
				boolean autoDownload = NetworkState.isConnected();

				if(activity.audioService != null) {
					boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the placeholder item matches no row, so
					// no row is treated as the current track.
					AudioItem playingItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem item;
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {

						// See if the user canceled
						if(isCancelled()) {
							break;
						}

						// Update each item that has an entry in the cache
						item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							// See if this is the file being played
							boolean matchesCurrentFile = item.isSameAs(playingItem);

							// See if the file is in the cache
							if(activity.audioCacheService.hasItem(uri)) {
								// Yes, get a local copy of it
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// See if the entry is marked as downloaded
								if(cacheItem.cached) {
									// Clear the mark if the cached file is gone
									boolean cacheFile = storageMounted && activity.audioCacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
									// A downloaded mark is cleared when storage is not mounted, the
									// entry has no file name, or the file is missing.
									File cFile = cacheFile ? new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) : null;
									// For example, with storage unmounted cFile is null, so an
									// entry marked as downloaded loses its mark.
									if(! (cFile != null && cFile.exists())) {
										activity.audioCacheService.setOnDevice(uri, false);
										needRefresh = true;
									}
								}
								else {
									// See if the file has been downloaded already
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Yes, see if we should keep the file or discard it
										boolean cacheFile = storageMounted && activity.audioCacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
										// A finished download whose file exists is marked as on
										// the device; a missing file resets the entry to NONE.
										// Either way the rows are redrawn.
										File cFile = cacheFile ? new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) : null;
										if(cFile != null && cFile.exists()) {
											activity.audioCacheService.setOnDevice(uri, true);
										}
										else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										needRefresh = true;
									}
								}

								// See if a queued download should be started
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry starts downloading only when connected, and only
								// for downloadable items that are not live streams.
								boolean needToDownload = autoDownload && (cacheState == CacheItem.CacheState.QUEUED);
								if(needToDownload) {
									if(item.isDownloadable() && (! item.type.isLiveStream())) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								// See if the state needs to be changed
								else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// An entry still marked as playing or streaming is set to
									// STOPPED once it is no longer the service's current track.
									if ((!matchesCurrentPlaylist) || (!matchesCurrentFile)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// See if this is the currently playing track
							if(matchesCurrentPlaylist && matchesCurrentFile) {
								boolean updatePlaybackState = true;
								CacheItem.CacheState playbackState = CacheItem.CacheState.STOPPED;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
									}
									else {
										playbackState = CacheItem.CacheState.PLAYING;
									}
								}
								else if(activity.audioService.isPaused()) {
									playbackState = CacheItem.CacheState.PAUSED;
								}
								else {
									updatePlaybackState = false;
								}
								if(updatePlaybackState) {
									activity.audioCacheService.setStatus(uri, playbackState);
									needRefresh = true;
								}
							}
						}
					}
				}
				else {
					// Just update the files in cache
					AudioItem item;
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {

						// See if the user canceled
						if(isCancelled()) {
							break;
						}

						// Update each item that has an entry in the cache
						item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							// See if the file is in the cache
							if(activity.audioCacheService.hasItem(uri)) {
								// Yes, get a local copy of it
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// See if the entry is marked as downloaded
								if(cacheItem.cached) {
									// Clear the mark if the cached file is gone
									boolean cacheFile = storageMounted && activity.audioCacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
									File cFile = cacheFile ? new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) : null;
									if(! (cFile != null && cFile.exists())) {
										activity.audioCacheService.setOnDevice(uri, false);
										needRefresh = true;
									}
								}
								else {
									// See if the file has been downloaded already
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Yes, see if we should keep the file or discard it
										boolean cacheFile = storageMounted && activity.audioCacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
										File cFile = cacheFile ? new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) : null;
										if(cFile != null && cFile.exists()) {
											activity.audioCacheService.setOnDevice(uri, true);
										}
										else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										needRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return needRefresh;
		}

		@Override
		protected void onPostExecute(Object result) {

			Boolean needRefresh = (Boolean)result;

			// A cancelled task does not touch the adapter, which may belong to a stopped activity.
			if(! isCancelled()) {
				if(needRefresh && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The user's playlist was reloaded or was unavailable
				boolean matchesCurrentPlaylist = (audioService != null) && ! ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getPlaylistRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager's loaded list replaces this one, with repeat and shuffle taken from
				// the saved preferences instead of from the file.
				Playlist newPlaylist = Radio219221_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshTrackList();
					// The loaded list is written back at once through the manager.
					savePlaylistFile();

					if(matchesCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was regenerated
				boolean matchesCurrentPlaylist = (audioService != null) && ! ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getPlaylistRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio219221_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshTrackList();

					if(matchesCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist was saved
			}
			else if("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the spinner.
				String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws on a status that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch(state) {
						case ERROR_EXPANDING:
							// The attempt to expand the playlist was unsuccessful
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this activity's controls reflect
			// only its own list.
			if(! isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string throws from valueOf.
				switch(AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the new title and the pause button before sound starts,
					// stops the blink, and resets the time to 0:00.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped resets position and time, shows play, and clears the title unless it
					// already shows the no_track string.
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws the rows so each row's state indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is applied to the seek bar when there is one and is always
				// shown as text.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. Real text is blanked while the service is
				// stopped and the title does not already show no_track, which keeps a stopped
				// player's title empty.
				if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
				// Service error messages replace the track title; a missing message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
