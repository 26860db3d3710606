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
import android.content.res.Resources;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Implements the button click listener for the control bar and the adapter's two callbacks;
 * refreshTrackList passes this activity to the PlaylistAdapter as both listeners, so row taps
 * arrive in onTrackClick and row long-presses in onCreateItemContextMenu.
 */
public class Audio60035 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static MivorioActivity.ParentChecker parentNavHelper = new MivorioActivity.ParentChecker();

	private static boolean flagEnabled = true;
	/**
	 * Builds its result from a fixed word, so the value is always "audio_event": "Audio"
	 * lower-cased plus the "_event" suffix.
	 */
	private static String getEventName() {
		String n = "Audio";
		return n.toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio60035_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * The KEY_ constants name entries in the saved-instance bundle, written in onSaveInstanceState
	 * and read back in onCreate; KEY_FROM_NOTIFICATION is the one exception, read as an extra of
	 * the launching intent.
	 */
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
	private static final String KEY_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_START_PROGRESS_ON_REFRESH_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * AUTO_PLAY_TRACK is the launching intent's extra holding a track index to start;
	 * PLAYLIST_FILENAME is handed to the playlist manager for every load, save and expand, so all
	 * three work on the same file.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String PLAYLIST_FILENAME = "Audio60035_playlist.json";
	/**
	 * PREFS_NAME is the named preferences file that getPrefs opens for the shuffle and repeat
	 * modes, while PREF_LIST_INDEX, PREF_CURRENT_TRACK and PREF_PLAYER_STATE are written to the
	 * activity-private file returned by getPreferences, so the two groups live in different files.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These values name the pending action and also serve as the request codes passed to
	 * requestPermissions, so onRequestPermissionsResult can tell from the code alone which
	 * ringtone type to set.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	/**
	 * -1 in either field means no ringtone action is pending; both are set when the permission
	 * chain starts and reset to -1 on grant, denial, cancel or completion.
	 */
	private int pendingPermissionType = -1;
	private int pendingRingtoneTrack = -1; // to pick up where we left off when prompting for permission
	/**
	 * Filled lazily in onCreate from AppTheme.getThemeId and later handed to AppTheme.getAppName
	 * to build the fallback share text.
	 */
	int appLabelId = -1;
	/**
	 * The trackInfo fields hold what the track-info dialog displays; showTrackInfo sets them on
	 * the UI thread, onPrepareDialog copies them into the dialog's views, and they survive
	 * recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared against a stream's URI by isNewTrackInfoHtml; when they are equal the stream probe
	 * is skipped and an empty metadata record is shown instead. Restored from the bundle in
	 * onCreate.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Scroll offset of the description area, captured from the live view in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
	 * clears it; it gates onPrepareDialog's filling of the dialog and lowers the playlist max age
	 * to 0 in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose metadata is being fetched; non-null means a lookup is in progress. It is saved
	 * as a parcelable so a recreated activity reopens the progress dialog and onPrepareDialog
	 * restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * refreshMenuItem exists only while the options menu holds a refresh item; refreshSpinning
	 * records that the refresh animation was requested before that item existed, so
	 * onCreateOptionsMenu starts it late; refreshPending decides whether the refresh item stays in
	 * the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshPending;
	private StatusListener cacheObserver;
	/**
	 * Null until cacheConnection connects; the download, delete and status paths check it and fall
	 * back to start-service intents when it is missing.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Obtained in onCreate, before onStart needs it to register the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is null while unregistered; onStart registers only when the field is
	 * null and onStop unregisters and nulls it, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; the control paths check it
	 * for null and silently do nothing without a service.
	 */
	private AudioService audioService;
	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private Toast toast = null; // Used for showing brief status messages using the showToast() method

	private String statusText; // For preserving the status message across changes

	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * playlistExpandable says whether the track arrays must be expanded by the playlist manager
	 * rather than built directly; playFirstOnConnect asks refreshTrackList and onServiceConnected
	 * to start track 0 on an idle service; autoPlayTrackIndex holds a launch-requested track, -1
	 * meaning none.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean playFirstOnConnect;
	private int autoPlayTrackIndex = -1;
	private SeekBar seekBar;
	/**
	 * themeColor tints the play, pause, previous and next buttons and the title and time texts;
	 * tintColor tints the shuffle and repeat indicators when inactive. applyThemeColors overwrites
	 * both.
	 */
	private int themeColor = -536870913; // 87% opaque white
	private int tintColor = -536870913; // 87% opaque white
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * serviceBindRequested stops onStart from calling bindService again while an earlier bind is
	 * still outstanding; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate which context-menu groups onCreateItemContextMenu adds and which the
	 * selection handler acts on; shareOptionEnabled controls the share item in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Toggled by currentTimeBlinker on each tick to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * Created during construction, so it posts to the main thread; the metadata callbacks use it
	 * to run dialog work there.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Reconciles the cache service's records with the files actually on storage and with the
	 * playback service's current track, on a background thread. The Boolean result tells
	 * onPostExecute whether anything changed and the list must redraw. owner must be set before
	 * execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio60035 owner;

		/**
		 * Returns false without touching anything when the playlist or the cache service is
		 * missing. With a bound playback service it also corrects playing and queued states;
		 * without one it only reconciles pinned and downloaded items.
		 */
		@Override protected final Object doInBackground(Object[] objects) {
			boolean result = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// Both conditions are read once per run, so a storage or network change during the
				// loop takes effect on the next run.
				final boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				final boolean stream = NetworkState.isConnected();

			    if (owner.audioService != null) {
				    // Audio playing. May be now playing current list, or streaming
				    // from a not-current list. If the latter, then all songs in the
				    // current list are out of scope.
				    final boolean nowPlayingPlaylist = owner.playlist.isSamePlaylist(
						    owner.audioService.getPlaylist());

				    // The value only matters when nowPlayingPlaylist is true, because each use of
				    // isCurrentPlayingTrack below is paired with that flag.
				    AudioItem currentPlayingItem = nowPlayingPlaylist
						    ? owner.audioService.getCurrentItem()
						    : AudioItem.empty();
				    final int trackCount = owner.playlist.size();
				    // Starts at false and turns true on any status write, becoming the task's
				    // result.
				    boolean wroteChange = result;
				    // Checks isCancelled on each pass so cancelling the task in onStop ends the
				    // loop at the next track.
				    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
					    AudioItem trackItem = owner.playlist.getItem(idx);
					    if (trackItem == null)
						    continue;
					    final String url = trackItem.uri;
					    boolean isCurrentPlayingTrack = trackItem.isSameAs(
							    currentPlayingItem);

						// Tracks the cache service has no record of are left alone.
						if ( owner.cacheService.hasItem(url)) {
							CacheItem ci = owner.cacheService.getItem(url);
							// A pinned entry stays pinned only while storage is mounted and its
							// file exists; for example a pinned track whose file was deleted gets
							// setOnDevice(false) and marks the run as changed.
							if (ci.cached) {
								// Pinned item. Keep it pinned only if storage is mounted and the file is cached
								boolean newStatus = storageMounted && owner.cachedFileExists(ci.fileName);
								if (!newStatus) {
									owner.cacheService.setOnDevice(url, false);
									wroteChange = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Cached item. Change to pinned if storage is mounted and the file is cached, or out-of-scope if not.
								boolean newStatus = storageMounted && owner.cachedFileExists(ci.fileName);
								// A downloaded entry becomes pinned when its file is present, or
								// NONE otherwise; both branches count as a change.
								if (newStatus) {
									owner.cacheService.setOnDevice(url, true);
								} else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								wroteChange = true;
							}
							// Taken from the CacheItem fetched before the updates above.
							CacheItem.CacheState cacheState = ci.state;

						    // With a network connection, a QUEUED entry restarts its download, but
						    // only for downloadable items that are not live streams; queued items
						    // stay queued while offline.
						    if (stream && (cacheState == CacheItem.CacheState.QUEUED)) {
								// Restart the queued download if the track can be downloaded
							    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								    owner.cacheService.startDownload(trackItem.uri);
							    }
						    }
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
								    && (!nowPlayingPlaylist || !isCurrentPlayingTrack)) {
						    	// It is not on the now-playing list, or we're streaming from a different list than
							    // the one currently displayed
							    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
							    // A row left marked PLAYING or STREAMING that is not the service's
							    // current track on this list is set to STOPPED.
							    wroteChange = true;
						    }
					    }

					    // Finally, update the playing and now-playing items accordingly
					    if (nowPlayingPlaylist && isCurrentPlayingTrack) {
							// The service's current track on this list gets STREAMING or PLAYING
							// while the service plays, or PAUSED while it is paused; a stopped
							// service leaves the row's state as it is.
							AudioCacheService cs = owner.cacheService;
						    if (owner.audioService.isPlaying()) {
									cs.setStatus(url, owner.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
								wroteChange = true;
						    } else if (owner.audioService.isPaused()) {
							    cs.setStatus(url, CacheItem.CacheState.PAUSED);
							    wroteChange = true;
						    }
					    }
				    }
				    // A playlist with zero tracks skips the loop and returns false.
				    result = wroteChange;
			    }
					else {
				    // Without a playback service only the pinned and downloaded reconciliation
				    // runs; playing and queued states are not touched.
				    final int trackCount = owner.playlist.size();
					    boolean wroteChange = result;
					    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
					    AudioItem trackItem = owner.playlist.getItem(idx);
					    if (trackItem == null)
						    continue;

						final String url = trackItem.uri;
						if (owner.cacheService.hasItem(url)) {
							CacheItem ci = owner.cacheService.getItem(url);
							if (ci.cached) {
								// Pinned item. Keep it pinned only if storage is mounted and the file is cached
								boolean newStatus = storageMounted && owner.cachedFileExists(ci.fileName);
								if (!newStatus) {
									owner.cacheService.setOnDevice(url, false);
									wroteChange = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Cached item. Change to pinned if storage is mounted and the file is cached, or out-of-scope if not.
								boolean newStatus = storageMounted && owner.cachedFileExists(ci.fileName);
								if (newStatus) {
									owner.cacheService.setOnDevice(url, true);
								} else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								wroteChange = true;
							}
						}
					    // Reassigned on each pass, so after the loop result equals wroteChange;
					    // with an empty playlist it stays false.
					    result = wroteChange;
					}
				}
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it with a
			// cast.
			return new Boolean(result);
		}

		/**
		 * Does nothing, so a cancelled run leaves the list as last drawn.
		 */
		@Override protected final void onCancelled() {}

		/**
		 * Redraws only when the task was not cancelled, something changed, and the list view still
		 * exists.
		 */
		@Override protected final void onPostExecute(Object o) {
			boolean needsNotifyDataSetChanged = (Boolean)o;
			if (!isCancelled() && needsNotifyDataSetChanged && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}

	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds the "listening to" text for one track. With a title, any of album, artist and year
	 * are appended in brackets in that order, comma-separated: title "Song", album "A", no artist,
	 * year "1999" gives "Song (A, 1999)"; artist "B" only gives "Song (B)". A remote item then
	 * gets a space and its URI appended. With no title the URI alone is used, and a null item
	 * gives an empty result. The result always passes through the listening_to format, even when
	 * empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveYear = (year != null && year.length() > 0);
					// Brackets appear only when at least one of the three fields is non-empty; a
					// bare title stays as is.
					if (haveAlbum || haveArtist || haveYear) {
						String label = title + " (";
						if (haveAlbum) {
							label = label + album;
							if (haveArtist) {
								label = label + ", " +artist;
								if (haveYear) { label = label + ", " + year; }
							} else if (haveYear) { label = label + ", " + year; }
						} else if (haveArtist){
							label += artist;
							if (haveYear) {label = label + ", " + year;}
						} else if (haveYear){ label = label + year; }
						label = label + ")";
						title = label;
					}
				// The title is non-empty here, so remote items read "title URI" with one
				// separating space.
				if (item.isRemote()) {
					String newTitle = title.length() > 0 ? title + " " : "";
					title = newTitle + item.uri;
				}
				result = title;
			} else {
				title = item.uri;
				result = (title != null && title.length() > 0)
						? item.uri
						: "";
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Requests the WRITE_EXTERNAL_STORAGE permission for handling of file to write to for setting current
	 * track as ringtone, notification sound, or alarm sound. If granted, this will start the
	 * SetRingtoneService; if denied, cancels the operation.
	 */

	private void applyWithStoragePermission(int type, final int trackIndex) {
		// Records the pending type and track first, so the rationale dialog's listeners and
		// onRequestPermissionsResult can continue or cancel the same action later.
		pendingPermissionType = type;
		pendingRingtoneTrack = trackIndex;

		// Without the storage permission the action waits for the user; with it, the service
		// starts immediately below.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Storage permission is revoked; we need to request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// If user has previously denied the permission, show why it is needed before
				// asking for the permission again
				DialogInterface.OnClickListener msl = new DialogInterface.OnClickListener() {
					// showConfirmDialog wires this one listener to both buttons, so which tells OK
					// from Cancel; OK requests the permission with pendingPermissionType as the
					// request code so the result maps back to the ringtone type.
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio60035.this,
										new String[] {Manifest.permission
												.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Do nothing; just cancel the operation
								pendingPermissionType = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				};
				// Dismissing the dialog by back or outside touch clears the pending action, like
				// Cancel.
				DialogInterface.OnCancelListener csl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingRingtoneTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), msl, csl);
			} else {
				// No rationale needed, so the system prompt is shown at once; type doubles as the
				// request code.
				ActivityCompat.requestPermissions(Audio60035.this,
						new String[] {Manifest.permission
								.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Storage permission granted, so continue with what you need to do
			switch (type) {
				// Maps each permission type to the matching RingtoneManager type; an unknown type
				// starts nothing but still clears the pending state.
				case PERMISSION_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default: break;
			}
			// Cleared after dispatch so a later permission callback cannot repeat this action.
			pendingPermissionType = -1;
			pendingRingtoneTrack = -1;
		}
	}

	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Asks the playlist manager service to load the saved playlist file; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 * maxAgeMillis is passed through unchanged; onCreate passes 0 while track info was being
	 * shown.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent msg = new Intent("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.LOAD", null,
				this, Audio60035_PlaylistManager.class);
		msg.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		msg.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msg);
	}

	/**
	 * Class names come from a string-array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() { return false; }

	protected boolean isParentReachable() {
		return parentNavHelper.isReachable(this, "material");
	}
	protected boolean isToolbarEnabled() { return true; }

    /*
        We need to handle situations where the user pressed OK on the dialog but denied the permission
     */

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
	    // screen. If write access is now allowed and an action is pending, the chain continues
	    // with the storage-permission step; otherwise the pending action is dropped.
	    if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue with the values stored before the settings screen was opened
				if (pendingPermissionType != -1 && pendingRingtoneTrack != -1) {
					applyWithStoragePermission(pendingPermissionType, pendingRingtoneTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingRingtoneTrack = -1;
			}
	    }
        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override public void onBackPressed() { super.onBackPressed(); }

	/**
	 * Each control button is dispatched by view id; null views are ignored.
	 */
	@Override public void onClick(View theButton) {
		if (theButton != null) {
			int buttonId = theButton.getId();
			if (buttonId == R.id.play) {
				if (audioService != null) {
					// The service is pointed at this screen's playlist first, so the play action
					// starts this list even when the service had been playing another one.
					audioService.setPlaylist(this.playlist);
					// Playback starts at the playlist's current index, or at 0 without a playlist.
					// The player type is set first.
					audioService.playerType = 0;

					// Starts a new instance of AudioService, regardless of whether the service is bound
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", this.playlist != null
							? playlist.getCurrentIndex()
							: 0);
					startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
					// Analytics is logged only when a service was bound and the play intent was
					// sent.
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60035");
				}
			} else if (buttonId == R.id.pause) {
				// Pause and stop are sent only while a service is bound; otherwise the tap does
				// nothing.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local playlist's current index moves and the list redraws, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
				// between the two.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						              getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						              getString(R.string.repeating_all_songs));

						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
						              getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio60035");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, checked by hasTelephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * @param item MenuItem
	 * @return boolean True if event handled
	 */

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateItemContextMenu; -1 goes straight
		// to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			AudioItem trackItem;
			int groupId = item.getGroupId();
			// Groups 1 to 3 set a sound type: without write-settings access the system screen is
			// requested first and onActivityResult resumes; with it the storage step runs now.
			// They return true even though the work continues asynchronously.
			switch (groupId) {
				case 1: // Ringtone
					if (ringtoneMenuEnabled) {
						boolean granted = canWriteSettings();
						if (granted) {
							applyWithStoragePermission(PERMISSION_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
						}
						return true;
					}
					break;
				case 2: // Notification sound
					if (notificationMenuEnabled) {
						boolean granted = canWriteSettings();
						if (granted) {
							applyWithStoragePermission(PERMISSION_NOTIFICATION,
								position);
						} else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION,
								position);
						}
						return true;
					}
					break;
				case 3: // Alarm
					if (alarmMenuEnabled) {
						boolean granted = canWriteSettings();
						if (granted) {
							applyWithStoragePermission(PERMISSION_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_ALARM, position);
						}
						return true;
					}
					break;
				// Shares the selected track's label as plain text; a missing playlist or item
				// shows an error toast and the menu falls through to return true.
				case 4:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							if ((trackItem = playlist.getItem(position)) != null) {
								String contentText = buildTrackLabel(trackItem);
								// Falls back to the app name wrapped in the same listening_to
								// format.
								if (contentText.length() == 0) {
									contentText = getString(R.string.listening_to,
											AppTheme.getAppName(this, appLabelId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										contentText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				// Only stores the track and opens the progress dialog; onPrepareDialog then starts
				// the lookup that matches the track's kind.
				case 6: // Track Info
					if (playlist != null) {
						trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Downloads the track and plays it when done: the play request is wrapped in a
				// PendingIntent that the cache service fires after the download, carrying the
				// index, playlist id, manager action prefix, optional title and a second
				// PendingIntent that reloads the playlist. Fresh request codes from IdGenerator
				// keep each PendingIntent distinct, since the system matches PendingIntents by
				// request code and intent, not by extras.
				case 11: { // Save for offline and playback
					int trackIndex = position;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String trackTitle = selectedItem.title;

							Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
									trackIndex);
							playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE",
									0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
								                    playlist.id);
							}
							playIntent.putExtra(
									"com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
									Audio60035_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra(
										"com.mivorio.dev288282.app335976.extra.TITLE",
										trackTitle);
							}

							Intent loadIntent = Audio60035_PlaylistManager
									.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
							                    PendingIntent.getService(this,
									                    IdGenerator.next(),
									                    loadIntent,
									                    0));

							PendingIntent autoplayIntent = PendingIntent
									.getService(this,
									            requestCode,
									            playIntent,
									            0);

							// Without a PendingIntent nothing is downloaded; the toast is shown
							// and the menu is consumed.
							if (autoplayIntent == null) {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}

							// A bound cache service is called directly; otherwise the same
							// download with autoplay is requested by a start-service intent.
							if (cacheService != null) {
								cacheService.download(
										selectedItem.uri,
										false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
								                selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
								                true);
								downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
								                autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio60035");
						}
					}
				}
				break;
				// Same download path without autoplay; live streams and non-downloadable items are
				// skipped.
				case 12: // Save for offline
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				// Needs a bound cache service; there is no intent fallback for cancelling.
				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Both groups play the selected track the same way a row tap does.
				case 14:
				case 15: {
					int trackIndex = position;
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60035");
				}
					break;
				// Pauses only when the service plays this playlist and the selected row is its
				// current track; any other row falls through to return true with nothing done.
				case 16: // Pause
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				case 17: // Stop
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				// On the service's current track of this list, playback is rewound to 0 and the
				// cache status cleared; on other rows only the cache status is cleared, which
				// needs a bound cache service. The list redraws only when something was cleared.
				case 18: { // Clear playback status
						if (audioService != null && playlist != null) {
							boolean cleared = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
								audioService.playerType = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
								}
								cleared = true;
							} else if (cacheService != null) {
								cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
								cleared = true;
							}
							if (cleared) {
								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or by a DELETE intent when
				// unbound.
				case 19: // Clear cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.delete(selectedItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups go to the superclass; every recognised group returns true below,
				// even when its guards did nothing.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart runs, since that method registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio60035_activity_title);

// Show/hide music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID); // Keep the ID of the inflated layout
		    View controlsContainerView = stub.inflate();
	        if (controlsContainerView == null) {
		        stub.setVisibility(View.GONE);
	        }
	    }
		// Each button is wired only if present, so a layout without some controls still works.
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Row content changes do not change the list's own size, so the RecyclerView can skip
		// re-measuring itself.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (appLabelId == -1) {
			appLabelId = AppTheme.getThemeId(this);
		}

		// Also set when a lookup was pending, so the playlist reload below uses a max age of 0
		// just as when the info dialog was open.
		boolean trackInfoWasShowing;
		if (savedInstanceState != null) {
			trackInfoWasShowing = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoWasShowing;
			lastBadTrackInfoHtml = savedInstanceState.getString(KEY_LAST_BAD_TRACK_INFO_HTML);

			pendingTrackItem = (AudioItem) savedInstanceState
				.getParcelable(KEY_PENDING_TRACK_INFO);
			if (pendingTrackItem != null) { trackInfoWasShowing = true; }
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
				.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// The last title line is shown again right away, before the service reconnects.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) { setTrackTitleText(statusText); }
			refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_ON_REFRESH_READY);
			refreshPending = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoWasShowing = false;
		}

		Intent startIntent = getIntent();
		// Read only on a fresh launch, so a rotation does not start the requested track a second
		// time.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
			startIntent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}

		playFirstOnConnect = false;

		// If the manager is already loading or expanding, no second request is made; the flags are
		// rebuilt and the refresh animation resumes if it is expanding.
		final boolean playlistManagerActive = Audio60035_PlaylistManager.isLoadingOrExpanding(
				this);
		if (!playlistManagerActive) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio60035_track_types,
					R.array.Audio60035_track_files);
			// An expandable playlist is loaded asynchronously through the manager and the refresh
			// item is kept; a plain one is built here from the resource arrays and shown at once.
			if (playlistExpandable) {
				refreshPending = true;
				// 86400000 is passed as the max age in the normal case and 0 when track info was
				// showing.
				long maxMillis = (!showingTrackInfo && !trackInfoWasShowing) ? 86400000L :
						0L;
				loadPlaylist(maxMillis);
			} else {
				// Built with the same path, source and owner values that expandPlaylist uses, with
				// the current shuffle and repeat modes from preferences.
				Playlist.PlaylistExpander build = new Playlist.PlaylistExpander(this);
				build.path = "Audio60035/playlist_335976_288282_60035";

				Playlist.PlaylistExpander tracksBuild = build.addTracks(
						this,
						R.array.Audio60035_track_files,
						R.array.Audio60035_track_titles,
						R.array.Audio60035_track_descriptions,
						R.array.Audio60035_track_types);
				tracksBuild.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuild.shuffleMode = getShuffleMode();
				tracksBuild.repeatMode = getRepeatMode();
				tracksBuild.ownerClassName = getClass().getName();
				playlist = tracksBuild.build();
				refreshTrackList();

			}
		} else {
			// Only a fresh start recomputes whether the playlist is expandable; after recreation
			// the restored flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio60035_track_types,
						R.array.Audio60035_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio60035_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
		}

		// Want the hardware volume to adjust the playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The display can be missing, in which case displayRotation stays -1.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) { displayRotation = display.getRotation(); }
		// -1 means no explicit color, so the color comes from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position; OK and cancel both clear
			// showingTrackInfo so the dialog is not rebuilt after recreation.
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling stops the lookup, forgets the pending track and removes the dialog,
				// so the next request builds a fresh one; it acts only when a task exists.
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return progress;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed when sharing is
		// off.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only while a refresh is pending; a spin requested before the menu
		// existed starts now that the item is available.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) { startRefreshAnimation(); }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,
		                                 menu,
		                                 true
		);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Stops any metadata lookup so its callback cannot post dialog work to a destroyed
		// activity; service unbinding is left to onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as handled; items that set it false are passed on to the superclass at the end.
		boolean result = true;

		switch (item.getItemId()) {
			// Repeat choices need a playlist; without one the item is passed on. A null message
			// means no toast.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
					              null); // Do not show confirmation
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					              null); // Do not show confirmation
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					              null); // Do not show confirmation
				} else {
					result = false;
				}
				break;

			// The shuffle items change the mode and then set result false, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
				               null); // Do not show confirmation
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
				               null); // Do not show confirmation
				result = false;
				break;
			// Saves the list position first, then asks the manager to rebuild the playlist; the
			// refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio60035");
				Analytics.logEvent(
						"Audio",
						"Refresh",
						null);
				break;
			case R.id.share: {
				String contentText = "";
				// If current track is playing, use it; otherwise use last played track
				if (audioService != null && audioService.hasTrack()) {
					String audioServiceString = audioService.getNowPlayingText();
					if (audioServiceString != null && audioServiceString.length() > 0 &&
							!audioServiceString.equals(getString(R.string.no_track))) {
						contentText = getString(R.string.listening_to, audioServiceString);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						contentText = contentText.length() > 0 ? contentText + " " : contentText;
						contentText += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem(); // Current (or) last
							// played
							contentText = buildTrackLabel(currentItem);
						}
					}
				}
				if (contentText.length() == 0) {
					contentText = getString(R.string.listening_to,
							AppTheme.getAppName(this, appLabelId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
				startActivity(sendIntent);
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
		}
		if (!result) { result = super.onOptionsItemSelected(item); }

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position and track state each time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills the dialog only while it is meant to be showing; each optional field shows
				// its heading, divider and text only when non-empty and hides all three otherwise,
				// and an empty title falls back to the no-title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String titleText = (trackInfoTitle != null &&
												trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						title.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id
							                                                   .shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id
							                                                     .description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posting defers the scroll until after the dialog lays out its
							// content, so the restored offset is not clamped against an unmeasured
							// view.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
				break;
			// Starts the lookup that matches the pending track: live streams get a StreamInfoTask,
			// unless the URI is known to have failed; assets get an AssetInfoTask on an opened
			// file descriptor; anything else gets a LocalInfoTask on its URI. Each path ends in
			// showTrackInfo, which closes this dialog.
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackItem != null) {
					boolean isUrl = pendingTrackItem.type.isLiveStream();
					final AudioItem trackItem = pendingTrackItem;
					if (isUrl) {
						// This is an internet stream; get stream metadata
						if (isNewTrackInfoHtml(pendingTrackItem.uri)) {
							pendingTrackItem = trackItem;
							final StreamInfoTask.Listener callback =
									new StreamInfoTask.Listener() {
										@Override
										public void onStreamInfo(StreamMetadata result) {
											showTrackInfo(trackItem, result);
										}
									};
							StreamInfoTask urlProbeTask = new StreamInfoTask(callback);
							trackInfoTask = urlProbeTask;
							urlProbeTask.execute(new String[] {trackItem.uri});
						} else {
							// Already known not to be a valid Shoutcast server
							showTrackInfo(trackItem, StreamMetadata.empty());
						}
					} else if (trackItem.isAsset()) {
						// This is an asset; get and show metadata
						final TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfoReady(String title, String album, String artist, String year) {
										showTrackInfo(trackItem, null, album, artist, year);
									}
								};
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							// Assets are opened relative to the playlist folder: folder "music"
							// and URI "a.mp3" give "music/a.mp3"; a null or empty folder uses the
							// URI alone.
							String relativePath =
									(playlist == null || playlist.folder == null
											|| "".equals(playlist.folder))
											? trackItem.uri
											: playlist.folder + "/" + trackItem.uri;
							assetInfoTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(relativePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, null);
									}
								});
							}
						}
					} else {
						// Otherwise read the metadata from the track's URI
						final TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfoReady(String title, String album, String artist, String year) {
										showTrackInfo(trackItem, null, album, artist, year);
									}
								};
						LocalInfoTask urlInfoTask = new LocalInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[] {pendingTrackItem.uri});
					}
				} else {
					// With no pending track, such as after a lookup finished before recreation,
					// the progress dialog is removed and a toast shown, both posted so they run
					// after this preparation returns.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showToast(getString(R.string.unable_to_get_track_info_error));
							}
						});
					}
					Analytics.logEvent(
							"Audio",
							"Show Track Info",
							"Error (AudioItem null)");
				}
				break;
			default:
				break;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem mi = shuffleSubMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
								          ? R.id.shuffle_mode_off
								          : R.id.shuffle_mode_on);
				if (mi != null) { mi.setChecked(true); }
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId;
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem mi = repeatSubMenu.findItem(menuItemId);
				if (mi != null) { mi.setChecked(true); }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the permission type set in applyWithStoragePermission; only the
		// first result is checked, since one permission was requested. A denial starts nothing.
		switch (requestCode) {
			case PERMISSION_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager
						.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager
						.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager
						.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
		// Runs for every code, including denial and codes passed to the superclass, so the pending
		// action never outlives one answer.
		pendingPermissionType = -1;
		pendingRingtoneTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: EXPANDED expands again, SAVED
		// reloads the file with the normal max age, and other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio60035_PlaylistManager.getStatus(
					this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The pending track is written only when present, so onCreate's getParcelable returns null
		// when no lookup was running.
		if (pendingTrackItem != null) { bundle.putParcelable(KEY_PENDING_TRACK_INFO, pendingTrackItem); }
		bundle.putString(KEY_LAST_BAD_TRACK_INFO_HTML, lastBadTrackInfoHtml);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(KEY_START_PROGRESS_ON_REFRESH_READY, refreshSpinning);
		bundle.putBoolean(KEY_NEED_REFRESH_ACTION, refreshPending);
		bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Creates the adapter once and later just swaps in the current playlist, then scrolls to the
	 * row saved by savePlaylistState, or row 0. With a bound service it starts the
	 * launch-requested track, or track 0 if playFirstOnConnect is set, but only when the service
	 * is stopped or paused on another playlist; for example a service paused on this list is left
	 * paused.
	 */
	private void refreshTrackList() {
		if (trackList == null) { return; }

		// If already has track list, just update it with the current list of tracks
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio60035));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) { adapter.setPlaylist(this.playlist); }
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (trackLayoutManager != null) { trackLayoutManager.scrollToPosition(listIndex); }
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameTrack)) {
					playTrackAt(autoPlayTrackIndex);
				}
				// Consumed even when nothing was played, so the request cannot fire later.
				autoPlayTrackIndex = -1;
			} else if (playFirstOnConnect) {
				boolean sameTrack =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameTrack)) {
					playTrackAt(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The mode is read again each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayMode(this);
		// The START intent is only used to bind; BIND_AUTO_CREATE creates the service if needed,
		// and the connection arrives in playerConnection.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Listens for the service's state, title, position, track and error broadcasts; the
		// receiver itself ignores them unless the service plays this playlist.
		if (audioReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		// Listens for the manager's load, save, expand and error results, which replace the
		// playlist or stop the refresh animation.
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter(
							"com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction(
					"com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}

		// Runs before the service connects, so the controls first show the idle state and are
		// refreshed again in onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, so two
		// writes to the file do not overlap.
		if (playlistExpandable) {
			if (!Audio60035_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed connection, then resets both flags so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes the setters look them up again after the screen
		// returns; the progress updater also stops reposting once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Apply colors to buttons, text, and backgrounds from the parent class.
	 *
	 * @param toolbarSwatch
	 * @param textColor
	 */

	@Override
protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
		// -1 means no swatch, so the control bar keeps its background; the text color is applied
		// either way, and -1 there means the toolbar theme's color.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) { controlsLayout.setBackgroundColor(toolbarColor); }
		}

		applyThemeColors(textColor);
	}

	@Override protected void onUserLeaveHint() {
		// not calling super here - we'll keep playing etc.
	}

	@Override protected void setContentView() {
	setContentView(R.layout.audio_main);
}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This handler receives {@link AudioService}'s broadcasts and updates the user accordingly.
	 * The handler is registered and unregistered in {@link #onStart()} and {@link #onStop()}.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the bound service plays this playlist, so a service
		 * playing another list cannot change this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Only handle broadcasts while the service is playing this playlist
				return;
			}

			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(
					action)) {
				// Update playback state
				String stateString;
				AudioService.PlaybackState state;
				stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");

				intent.getIntExtra(
						"com.mivorio.dev288282.app335976.extra.PLAYER_TYPE",
						0);
				// The extra must hold the name of an AudioService.PlaybackState constant, because valueOf
				// rejects anything else.
				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button and resets the time to 0:00 while the new
					// track loads.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
					}
					break;
					// Stopped resets the bar and time, shows the play button, and blanks the title
					// unless it already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitleText("");
						}
					}
					break;
					// Playing runs the full refresh, which also restarts the one-second progress
					// updater.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
					}
					break;
					// Paused blinks the current time until stopTimeBlink is called.
					case Paused: {
						updatePlayPauseButtons(false);
						if (currentTimeBlinker != null) { currentTimeBlinker.start(); }
					}
					break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); }
			} else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				// An empty or missing text shows no_track; a stopped service with a title showing
				// blanks the line instead of showing the new text.
				String text = intent.getStringExtra(
						"com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
			} else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(
					action)) {
				// Nothing for now
			} else if ("com.mivorio.dev288282.app335976.broadcast.ERROR"
					.equals(action)) {
				String message = intent.getStringExtra(
						"com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if (message != null) { setTrackTitleText(message); }
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is AudioService playing the previous playlist? Find out now, before anything changes
				boolean isNowPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode;
				Playlist.ShuffleMode shuffling;
				mode = getRepeatMode();
				shuffling = getShuffleMode();
				// The loaded playlist takes the modes from preferences, is synced with the
				// service, shown, and saved back through the manager; the service then switches to
				// it if it was on the previous list.
				Playlist newPlaylist = Audio60035_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffling;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isNowPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (currentTimeBlinker != null) { currentTimeBlinker.start(); }
					}
				}
			} else if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					           .equals(action)) {
				// No saved file could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					           .equals(action)) {
				// Is AudioService playing the previous playlist? Find out now, before anything changes
				boolean isNowPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same replacement as after loading, without saving here, since expandPlaylist
				// already asks the manager to save after expanding; the animation stops even when
				// no playlist arrived.
				Playlist newPlaylist = Audio60035_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isNowPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing for now
			} else if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status extra is ignored; only an expansion error changes the screen.
				String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus value =
							PlaylistStatus.valueOf(status);
					// The status extra must be a PlaylistStatus constant name. Only expansion errors
					// change the screen.
					switch (value) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(
						action)) {
				}
			}
		}
	}

	private boolean canWriteSettings() {
        /*
            Permission is requested using a dialog that takes the user to the system settings screen
            for this app
         */

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the name
		// is resolved inside the service's cache directory.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Puts a playlist built without tracks into the manager's shared slot, then passes the
	 * resource ids of the track arrays so the manager fills and saves it; the result returns as
	 * PLAYLIST_EXPANDED. The refresh animation starts right after the request.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60035_PlaylistManager.class);
		Playlist.PlaylistExpander build = new Playlist.PlaylistExpander(this);
		build.path = "Audio60035/playlist_335976_288282_60035";

		build.source = Playlist.PlaylistSource.AUTOMATIC;
		build.shuffleMode = getShuffleMode();
		build.repeatMode = getRepeatMode();
		build.ownerClassName = getClass().getName();

		Audio60035_PlaylistManager.setSharedPlaylist(build.build());
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio60035_track_files);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio60035_track_titles);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio60035_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio60035_track_types);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF; valueOf throws on a name that matches no constant and never
	 * returns null, so the playlist, service and OFF fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = Playlist.RepeatMode.OFF.name();
			result = Playlist.RepeatMode
					.valueOf(prefs.getString(PREF_REPEAT_MODE, mode));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				} // default
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = Playlist.ShuffleMode.SEQUENTIAL
					.name();
			result = Playlist.ShuffleMode.valueOf(
					prefs.getString(PREF_PLAYLIST_MODE, mode));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				} // default
			}
		}
		return result;
	}

	private boolean hasTelephony() {
		// Assumes a phone radio when no TelephonyManager is available; otherwise any phone type
		// other than NONE counts.
		boolean result = true;
// Check if this device has a phone radio, in which case the user may set ringtones for calls.
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			result = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private boolean isNewTrackInfoHtml(String html) {
		// A null URI counts as already failed, so such a stream skips the probe and shows empty
		// metadata.
		return html != null && !html.equals(lastBadTrackInfoHtml);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the bound service's playlist is the same playlist as this screen's by
		// isSamePlaylist.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void requestWriteSettingsPermission(final int type,
	                                            final int trackIndex) {
		// Stores the action first, so onActivityResult can resume it after the settings screen
		// closes.
		pendingPermissionType = type;
		pendingRingtoneTrack = trackIndex;

// Ask whether the user wants to allow modifying system settings in the app's system settings screen
		DialogInterface.OnClickListener msl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
			                    int which) {
				switch (which) {
					// Opens this app's page of the write-settings screen with request code 50,
					// which onActivityResult matches.
					case DialogInterface.BUTTON_POSITIVE:
// The operation continues in onActivityResult()
						Intent write_settings_intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						write_settings_intent.setData(
								Uri.parse(
										"package:com.mivorio.dev288282.app335976"));
						int requestCode = 50;
						startActivityForResult(
								write_settings_intent,
								requestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
// Do nothing; just cancel the operation
						pendingPermissionType = -1;
						pendingRingtoneTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener csl = new DialogInterface
				.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingRingtoneTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  msl,
		                  csl);
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's shared static slot before the SAVE
		// intent is sent, so the service writes this exact object.
		Intent intent =
				new Intent("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.SAVE", null, this,
				           Audio60035_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio60035_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}

	private void savePlaylistState() {
		if (trackLayoutManager != null) {
			// Records the first fully visible row; when none is fully visible, NO_POSITION becomes
			// 0. The playback state name and current index are stored with it, and commit writes
			// synchronously.
			int firstPos = trackLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) { firstPos = 0; }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_LIST_INDEX, firstPos);
					if (playlist != null) {
						prefsEditor.putString(PREF_PLAYER_STATE,
						                      playlist.playbackState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK,
						                   playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String toastMessage) {
		// Applies the mode to the service, the playlist, the indicator and the preference file, in
		// that order; a null or empty message shows no toast.
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_REPEAT_MODE, mode.name());
				prefsEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * Keeps the shuffle mode in step across this playlist, the service's playlist and the stored
	 * preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
	                            String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Under SHUFFLE the playlist draws each next track at random, so no order is kept.
		}
		// The service's playlist can be a different object from this screen's, so both are
		// updated.
		Playlist servicePlaylist = (audioService != null
				? audioService.getPlaylist()
				: null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	private void showToast(String toastMessage) {
		// Reuses one Toast, so a new message replaces the previous one instead of queueing behind
		// it.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String theText,
	                               DialogInterface.OnClickListener confirmListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, which is why the listeners switch on
		// which.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(theText)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void showTrackInfo(final AudioItem trackItem,
	                           final StreamMetadata result) {
		// Streams and failed lookups carry no album, artist or year, so those fields become empty
		// and their rows are hidden.
		showTrackInfo(trackItem, result, "", "", "");
	}

	/**
	 * Clears the task and pending item before posting, so a recreation in between does not start
	 * the same lookup again. Dialog work runs through uiHandler, which is created on the main
	 * thread with the activity. A file's tags give the album, artist and year.
	 */
	private void showTrackInfo(final AudioItem trackItem,
	                           final StreamMetadata result,
	                           final String album, final String artist, final String year) {
		trackInfoTask = null;
		pendingTrackItem = null;

		// Update the dialogs on the UI thread
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText;
					// An empty record is detected by identity with StreamMetadata.empty(); then
					// only the item's title and no server block are shown.
					if (result == null || result == StreamMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						shoutcastText = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line, for
						// example "Radio" and "Song" give "Radio", an empty line, then "Song".
						trackInfoTitle = result.getSongTitle().length() > 0
								? trackItem.title
								+ lineSep + lineSep + result.getSongTitle()
								: trackItem.title;
						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						String status = getString(result.status != 0
								                          ? R.string.metadata_status_online
								                          : R.string.metadata_status_offline);
						shoutcastText = status + lineSep
														+ getString(R.string
																            .metadata_current_listeners,
														            result.currentListeners,
								                                    result.uniqueListeners)
														+ lineSep
														+ getString(R.string
																            .metadata_peak_listeners,
																                result.peakListeners)
														+ lineSep
														+ getString(R.string
																            .metadata_max_listeners,
																                result.maxListeners)
														+ lineSep
														+ getString(R.string
																            .metadata_bitrate,
														            result.bitrate);
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
                    trackInfoYear = year;
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The event label reflects whether the URI matches the last failed one.
					boolean isNewHtml = isNewTrackInfoHtml(trackItem.uri);
					Analytics.logEvent
							("Audio",
							 "Show Track Info",
                             (isNewHtml ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	private void setCurrentTimeText(String timeText) {
		// The view is looked up once and cached; onStop does not clear this cache.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) { currentTimeView.setText(timeText); }
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) { totalTimeView.setText(timeText); }
	}

	private void setTrackTitleText(String title) {
		// Stored first, so the text survives recreation through the bundle even when the view is
		// missing.
		statusText = title;
		if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
		if (trackTitleView != null) { trackTitleView.setText(title); }
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service's playlist is a
	 * different object but the same playlist, the service's current track is located in the new
	 * list by index, item match or URI, and the playback state is copied. If it is a different
	 * playlist, the method returns without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when its item is the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by URI, and -1 means not found.
					if (trackIndex == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								// Try finding it by track URI
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that was not found leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Start the AudioService playing the track at position trackIndex in the current playlist.
	 *
	 * @param trackIndex
	 */
	private void playTrackAt(int trackIndex) {
		// Sets the playlist index first, then reads the item from the adapter, which shows the
		// same playlist; trackList must exist. Without a bound service or a valid item nothing is
		// played.
		if (playlist != null) { playlist.setCurrentIndex(trackIndex); }
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem trackItem = adapter != null
				? adapter.getItem(trackIndex)
				: null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind and
			// onServiceConnected refreshes the controls; otherwise they refresh now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item the spin is remembered in refreshSpinning, and onCreateOptionsMenu
		// starts it once the item exists.
		refreshSpinning = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void startSetRingtoneService(int trackIndex,
	                                     int ringtoneType) {
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// a phone radio for ringtones only; notification and alarm sounds need no radio. Each
		// failure shows its own toast.
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex)
						: null;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || (ringtoneType !=
							RingtoneManager.TYPE_RINGTONE)) {
						Intent startIntent = new Intent(this,
								SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", trackItem);
						startIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						startIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(startIntent);
					} else {
						Toast.makeText(this,
								R.string
										.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void stopTimeBlink() {
		// Stops blinking and forces the time visible, since the blinker may have left it hidden.
		if (currentTimeBlinker != null && currentTimeView != null) {
			currentTimeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Updates the seek bar, the buttons' state, the current time, and the song title.
	 */
	private void updatePlaybackUi() {
		// Looked up again each call, because onStop clears the cached field. The bar is enabled
		// only while the service plays this playlist; otherwise every control is reset to its idle
		// state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// The bar's maximum is the track duration, so progress values are positions in the
				// same unit; a position or duration of -1 shows 0:00.
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					final String durationText = (duration != -1)
							? TimeFormatter.format(duration)
								: "0:00";
					setTotalTimeText(durationText);

					if (audioService.isPlaying()) {
						// 0x3e8 is 1000, the same delay progressUpdater uses when it reposts
						// itself while playing.
						seekBar.postDelayed(progressUpdater, 0x3e8L); // Update every
						// second
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
								// Only user drags seek, so programmatic progress updates from the
								// service do not echo back as seeks.
								if (!fromUser) { return; }
								if (audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();

				// The list redraws so rows drop their playing marks.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running on this playlist; otherwise play
		// shows.
		boolean show_pause_button = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show_pause_button ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show_pause_button ? View.VISIBLE : View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			Resources res;
			// SHUFFLE only retints the current image with themeColor to mark it active; every
			// other mode resets the shuffle image and uses the quieter tintColor.
			switch (mode) {
				default:
					res = getResources();
					shuffleIndicator.setImageDrawable(res.getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator
							.setColorFilter(tintColor,
									PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					res = getResources();
					shuffleIndicator.setImageDrawable(res.getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator
							.setColorFilter(tintColor,
									PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor,
					                                PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			Resources res;
			// ALL_TRACKS and ONE_TRACK are marked active with themeColor, ONE_TRACK with its own
			// icon; OFF and unknown modes use the plain icon in tintColor.
			switch (mode) {
				case ALL_TRACKS:
					res = getResources();
					repeatIndicator
							.setImageDrawable
									(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(android.support.v4.content.ContextCompat
									                .getColor(this, ThemeUtils.resolveAttr(this,
									                   R.attr
											                   .colorPrimary)));
					repeatIndicator
							.setColorFilter(themeColor,
							                PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					res = getResources();
					repeatIndicator
							.setImageDrawable
									(res.getDrawable
											(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator
							.setColorFilter(themeColor,
							                PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					res = getResources();
					repeatIndicator
							.setImageDrawable
									(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(tintColor,
							                PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void applyThemeColors(int color) {

		// With -1 the color is the toolbar theme's text color when that theme attribute resolves;
		// otherwise themeColor keeps its previous value. tintColor is then derived from themeColor
		// through the same theme.
		if (color == -1) {
			// No color given; take it from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveAttr(this,
			                                   R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor =
					ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}
		tintColor = themeColor;
		int toolbarTheme = ThemeUtils
				.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
			                                                themeColor);
		}
		// Play, pause, previous, next and both time texts take themeColor; shuffle and repeat take
		// tintColor until their indicators are updated.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor,
			                          PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor,
			                           PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor,
			                          PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor,
			                          PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(tintColor,
			                             PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(tintColor,
			                            PorterDuff.Mode.SRC_IN);
		}
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int id;
		// Throws for any type other than alarm, notification or ringtone; the callers pass only
		// those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder binder) {
			// Takes the service instance from the binder and refreshes the controls now that state
			// can be read; a paused service on this list starts the time blinking.
			audioService = (AudioService)
					((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() ==
						AudioService.PlaybackState.Paused) {
					if (currentTimeBlinker != null) {
						currentTimeBlinker.start();
					}
				}
			}

			// Sync current services's playlist with this activity's playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist is adopted, so this
				// screen and the service share one object; a different non-empty playlist is left
				// alone; an empty or missing one is replaced with this screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist
							(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								trackList.getAdapter();
						if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// A launch-requested track takes priority over playFirstOnConnect, and both
				// requests are cleared so they fire once.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder binder) {
			ServiceBinder mb = (ServiceBinder) binder;
			// After connecting, the cache service selects one cache file and merges a second into
			// it.
			cacheService = (AudioCacheService) mb.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio60035_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * Each tick shows or hides the current-time label by timeVisible and then flips it; since
	 * timeVisible starts false, the first tick hides the label.
	 */
	private BlinkTimer currentTimeBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								timeVisible
										? View.VISIBLE
										: View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service plays; it stops once playback stops,
			// the service reference is gone, or onStop clears seekBar. A position of -1 is shown
			// as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService
							.getPosition();
					String progressText;
					if (position != -1) {
						seekBar.setProgress(position);
						progressText =
								TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
