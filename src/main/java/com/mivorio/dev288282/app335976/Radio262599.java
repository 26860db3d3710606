/*
 * An Android screen that lists a radio playlist, controls playback through a bound AudioService,
 * and offers per-track actions: track info, ringtone-type assignment, sharing, caching and
 * download. The playlist is either built directly from resource arrays or loaded or expanded by
 * Radio262599_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. That receiver reconciles the new playlist with the one the service
 * holds. AudioServiceReceiver turns playback broadcasts into button, title and time updates.
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them. The pendingRequest fields carry a ringtone request across permission prompts.
 */
package com.mivorio.dev288282.app335976;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.mivorio.dev288282.app335976.AudioService.PlaybackState;
import com.mivorio.dev288282.app335976.CacheItem.CacheState;
import com.mivorio.dev288282.app335976.Playlist.AdvanceReason;
import com.mivorio.dev288282.app335976.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app335976.Playlist.PlaylistSource;
import com.mivorio.dev288282.app335976.Playlist.RepeatMode;
import com.mivorio.dev288282.app335976.Playlist.ShuffleMode;
import com.mivorio.dev288282.app335976.PlaylistAdapter.OnItemContextMenuListener;
import com.mivorio.dev288282.app335976.PlaylistAdapter.OnTrackClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons, as track-click listener and as context-menu
 * source for the PlaylistAdapter it creates in updatePlaylistView, so every list and button
 * interaction is routed back to methods of this class.
 */
public class Radio262599 extends MivorioActivity implements View.OnClickListener, OnTrackClickListener, OnItemContextMenuListener {
	/**
	 * Static, so one checker is shared by all instances; only isParentReachable uses it, with the
	 * argument "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int backgroundColor;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private String statusText;
	
	/**
	 * True when the resource arrays need the playlist manager to expand them. While true,
	 * onRestart reloads or re-expands the list and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
	 * restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Held only while the refresh item exists, so startRefreshProgress and stopRefreshProgress can
	 * expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for refresh progress made before the options menu existed.
	 * onCreateOptionsMenu starts the progress once the refresh item is found.
	 */
	private boolean startProgressWhenReady;

	int themeId = -1;
	/**
	 * Asks for track 0 to be played once the service and playlist are both ready. It is cleared in
	 * onCreate, on service connection and in updatePlaylistView after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Which ringtone action (1, 2 or 3, as in the context-menu groups) is waiting on a permission
	 * prompt; -1 means none is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that goes with pendingRequestCode, passed on to setTrackAs; -1 when nothing is
	 * waiting.
	 */
	private int pendingRequestType = -1;

	private static boolean initialized = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TrackInfoTask trackInfoLoader;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Initial value only; applyThemeColor, called at the end of onCreate, replaces it.
	 */
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called, so onStart and playTrack do not issue a second bind.
	 * It is reset only when onStop unbinds a bound service.
	 */
	private boolean bindRequested = false;
	/**
	 * On connection, takes the service instance from the binder and refreshes the controls. It
	 * then reconciles playlists: an empty service is handed this playlist, and a service already
	 * holding the same list shares its instance with the activity and adapter. Any pending
	 * autoplay runs last, because the service it needs is only available now.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track of this playlist resumes the blinking time display that the Paused
			// broadcast would otherwise have started.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this activity's playlist, so the play button and
				// context actions can act on it at once.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's own instance means current index and playback state
					// changes made by the service show up in this activity's list without copying.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A track index from the launching intent takes priority over a generic pending
				// autoplay. Both are cleared so the autoplay happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	/**
	 * Selects the shared "audio_cache.dat" first and then merges this activity's own cache file
	 * into it; cache lookups elsewhere in the class go through the service after this.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio262599_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped together with the cache binding.
			trackInfoLoader = null;
		}
	};

	/**
	 * These flags gate both the context-menu entries and their handlers. With ringtone,
	 * notification and alarm set to false, groups 1 to 3 are neither offered nor acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and their commas; for example
	 * title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". Remote items get
	 * their uri appended after a space. An item without a title falls back to its uri. The result
	 * is always wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String titleText = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null) && artist.length() > 0;
				boolean haveAlbum = (album != null) && album.length() > 0;
				boolean haveYear = (year != null) && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays unchanged.
				if (haveArtist || haveAlbum || haveYear) {
					titleText += " (";
					if (haveArtist) {
						titleText += artist;
						if (haveAlbum) {
							titleText += ", " + album;
							if (haveYear)
								titleText += ", " + year;
						}
						else if (haveYear) {
							titleText += ", " + year;
						}
					}
					else if (haveAlbum) {
						titleText += album;
						if (haveYear)
							titleText += ", " + year;
					}
					else if (haveYear) {
						titleText += year;
					}
					titleText += ")";
				}

				description = titleText;
				if (item.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * which selects the ringtone type (1 ringtone, 2 notification, 3 alarm) and type is the track
	 * index. Both are stored before the permission check so onRequestPermissionsResult can finish
	 * the request. With storage permission already granted, the track is set immediately and the
	 * pending values are cleared.
	 */
	private void setRingtoneWithPermission(int which, int type) {
		pendingRequestCode = which;
		pendingRequestType = type;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the confirmation dialog comes first. Only
			// its positive button leads to the actual permission request; every other outcome
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the ringtone kind (1 to 3), which is how
									// onRequestPermissionsResult knows which RingtoneManager type
									// to apply.
									ActivityCompat.requestPermissions(Radio262599.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									return;
								}
							}
						},
						new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
			// The request finishes asynchronously in onRequestPermissionsResult, so the pending
			// values must stay set here.
			return;
		}
		switch (which) {
		case 1:
			setTrackAs(type, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAs(type, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAs(type, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Track index read from the "AutoPlayTrack" extra on a fresh launch; -1 means none. It is
	 * consumed by onServiceConnected or updatePlaylistView, whichever sees both playlist and
	 * service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Asks the playlist manager service to load "Radio262599_playlist.json", passing the maximum
	 * age it accepts. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent load = new Intent("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.LOAD", null, this, Radio262599_PlaylistManager.class);
		load.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio262599_playlist.json");
		load.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * Final step of every track-info fetch. The task fields are cleared first, so the progress
	 * dialog's cancel listener no longer has a task to cancel. All dialog and field work is posted
	 * to handler, which runs it on the thread that created the activity.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Real stream metadata gives a title of item title plus song title, separated
					// by a blank line. It also gives a listener block listing online status,
					// current and unique listeners, peak, maximum and bitrate.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String sep = System.getProperty("line.separator");
						String title;
						if (metadata.getSongTitle().length() > 0)
							title = item.title + sep + sep + metadata.getSongTitle();
						else
							title = item.title;
						String shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoTitle = title;
						trackInfoShoutcast = shoutcast;
					}
					else {
						// Without metadata, a title already filled in by a TrackInfoTask listener
						// is kept for local tracks. Live streams, or a missing title, fall back to
						// the playlist item's title.
						if (item.type.isLiveStream() || trackInfoTitle == null || trackInfoTitle.length() == 0)
							trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams have no tag data, so values left over from an earlier track are
					// cleared rather than shown.
					if (item.type.isLiveStream()) {
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoDescription = item.description;
					// A newly fetched track always opens its info dialog scrolled to the top; only
					// a restored dialog reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The saved preference wins, then the activity playlist, then the service, then SEQUENTIAL. A
	 * saved name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffle = null;
		String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null)
			shuffle = ShuffleMode.valueOf(saved);
		if (shuffle == null) {
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Reads only the saved preference and defaults to OFF; unlike getShuffleMode it never consults
	 * the playlist or service.
	 */
	private RepeatMode getRepeatMode() {
		String saved = getAudioPreferences().getString("REPEAT_MODE", null);
		return saved != null ? RepeatMode.valueOf(saved) : RepeatMode.OFF;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * the same object, so playback order changes even when the service holds a separate instance.
	 * It then persists the mode under "PLAYLIST_MODE" for getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode shuffle, String textToShow) {
		if (playlist != null)
			playlist.shuffleMode = shuffle;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffle;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffle.name());
				edit.commit();
			}
		}
		if (textToShow != null && textToShow.length() > 0)
			showToast(textToShow);
	}

	/**
	 * Pushes the mode to the service and the activity playlist, then stores it under
	 * "REPEAT_MODE", where getRepeatMode reads it when a playlist is loaded or expanded.
	 */
	private void setRepeatMode(RepeatMode mode, String textToShow) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (textToShow != null && textToShow.length() > 0)
			showToast(textToShow);
	}

	/**
	 * OK and Cancel share one click listener, so each listener passed in must tell the buttons
	 * apart by the which argument, as both callers do with BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onOkClick, android.content.DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog alert = builder
				.setMessage( message)
				.setPositiveButton(android.R.string.ok, onOkClick)
				.setNegativeButton(android.R.string.cancel, onOkClick)
				.setOnCancelListener(onCancel)
				.create();

		alert.show();
	}

	/**
	 * Pause is shown only while playing and only if the service is playing this playlist;
	 * otherwise play is shown. Button views are looked up lazily in case they were not cached yet.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseHideButton;
		if (isPlaying && isPlayingThisPlaylist())
			showPauseHideButton = true;
		else
			showPauseHideButton = false;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseHideButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseHideButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as a phone. Only devices reporting PHONE_TYPE_NONE are
	 * treated as non-phones, which hides the ringtone entry.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Below Android M, modifying system settings needs no runtime grant, so this reports true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	/**
	 * True only for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to
	 * decide whether to query a live stream for metadata.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for this package's write-settings permission. Result code 50 brings
	 * control back to onActivityResult, which retries the stored ringtone request.
	 */
	private void requestWriteSettingsForRingtone(int which, int type) {
		pendingRequestCode = which;
		pendingRequestType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
								startActivityForResult(intent, 50);
							}
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							return;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * A single Toast is created lazily and reused, so each message replaces the text of the
	 * previous one. Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "derive from the toolbar theme's text color"; if that theme attribute is
	 * missing, the previous accentColor stays. toolbarColor is then recomputed from the accent.
	 * The accent tints the transport icons and colors the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
				color = accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		}
		else
			accentColor = color;
		toolbarColor = accentColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView track = (TextView)findViewById(R.id.track_title);
		if (track != null)
			track.setTextColor(accentColor);
		track = (TextView)findViewById(R.id.time_current);
		if (track != null)
			track.setTextColor(accentColor);
		img = (ImageView)findViewById(R.id.stop);
		if (img != null)
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * index is the playlist position and ringtoneType a RingtoneManager type. External storage
	 * must be mounted, the index valid and the item not a live stream. Ringtones additionally need
	 * a phone device. The actual write is delegated to SetRingtoneService, which reports back
	 * through SetRingtoneReceiver's actions.
	 */
	private void setTrackAs(int index, int ringtoneType) {
		boolean ok = isExternalStorageMounted();
		if (ok) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent set = new Intent(this, SetRingtoneService.class);
						set.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
						set.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						set.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(set);
					}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Caches the time view on first use, so later updates from broadcasts and progressUpdater skip
	 * the lookup.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Moves the playlist's current index, then checks the adapter for a real item before doing
	 * anything with the service. If the service has not been connected yet, nothing is started.
	 * Otherwise the service receives this playlist and a play intent carrying the index. If it is
	 * not bound, the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// recyclerView is assigned in onCreate, so this relies on playTrack only being reached
		// after creation.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
			startService(play);
			// Forgetting the title view makes updatePlaybackUi treat the title as unset and fetch
			// the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * statusText is kept alongside the view because it is saved in instance state and compared
	 * against R.string.no_track when playback stops.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types handled by setTrackAs are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int typeNameResId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameResId);
	}

	/**
	 * Builds "radio_event" by lower-casing "Radio" and appending "_event".
	 */
	private static String getEventPrefix() {
		return "Radio" .toLowerCase() + "_event";
	}

	/**
	 * Each entry's item id is the track index and its group id the action, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (phones only), 2
	 * notification, 3 alarm and 4 share; entries whose flag is off are left out.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio262599_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()  {
        return "Radio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. If the grant now exists and a request is
	 * still stored, the request is resumed through setRingtoneWithPermission, which still checks
	 * storage permission. Otherwise the stored request is dropped. Every code is also passed to
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as intents. Previous and next go to the service only
	 * while it plays this playlist; otherwise they just move the list's own current index. Shuffle
	 * toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
		case R.id.play:
			{
				if (audioService != null) {
					// The service is handed this playlist before the play intent, so the index in
					// the intent refers to this list rather than whatever the service held.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the intent asks for track 0.
					int index = 0;
					if (playlist != null)
						index = playlist.getCurrentIndex();
					play.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
					play.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
					startService(play);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio262599");
				}
			}
			break;
		case R.id.pause:
			{
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}
			break;
		case R.id.stop:
			{
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}
			break;

		case R.id.prev:
			{
				// When another playlist is playing, only the highlighted track moves;
				// notifyDataSetChanged redraws the list so the new current row shows.
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prev);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			{
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			{
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			{
				// A missing playlist or repeat mode counts as OFF, so the first tap always selects
				// ONE_TRACK.
				RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
				case OFF: mode = RepeatMode.ONE_TRACK; setRepeatMode(mode, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: mode = RepeatMode.ALL_TRACKS; setRepeatMode(mode, getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: mode = RepeatMode.OFF; setRepeatMode(mode, getString(R.string.repeat_is_off)); break;
				}
			}
			break;
		}
	}

	/**
	 * The menu item id carries the track index and the group id the action; an id of -1 or an
	 * unknown group goes to the superclass. Every group handled in the switch consumes the event,
	 * even when its guard conditions skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Only records the item and opens the progress dialog. The fetch itself is started by
			// onPrepareDialog, which runs each time that dialog is shown.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					// Before Android M, or with the write-settings grant already given, the
					// storage-permission step follows directly. Otherwise the user is first sent
					// to the write-settings screen.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
						setRingtoneWithPermission(1, index);
					else
						requestWriteSettingsForRingtone(1, index);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
						setRingtoneWithPermission(2, index);
					else
						requestWriteSettingsForRingtone(2, index);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
						setRingtoneWithPermission(3, index);
					else
						requestWriteSettingsForRingtone(3, index);
				}
				break;
			// Shares describeTrack's text as plain text. An empty text falls back to "listening
			// to" plus the app name.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String msgText = describeTrack(track);
							if (msgText.length() == 0)
								msgText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Cancels the cache service's download for this track's uri; nothing happens when the
			// cache service is not bound.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;

			// Groups 14 and 15 both start playback of the selected track and log the same
			// analytics event as a track tap.
			case 14:
			case 15:
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio262599");
				break;

			// Downloads a non-live track and plays it once cached. The play intent names the track
			// index, player type, playlist id, manager prefix and title. It also carries a
			// PendingIntent that reloads the playlist file. Each PendingIntent gets its own
			// request code from IdGenerator, so they are kept as separate PendingIntents rather
			// than matched to existing ones.
			case 11:
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							int id = IdGenerator.next();

							String trackTitle = track.title;
							Intent play = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
							play.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								play.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
							play.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio262599_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								play.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);

							Intent load = Radio262599_PlaylistManager.newLoadIntent(this, "Radio262599_playlist.json");
							play.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), load, 0));

							// If no PendingIntent is returned, the user is told the audio service
							// could not be started and no download begins.
							PendingIntent intent = PendingIntent.getService(this, id, play, 0);
							if (intent != null) {
								// A bound cache service takes the download call directly;
								// otherwise an explicit DOWNLOAD intent with AUTOPLAY set starts
								// the service with the same play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true, intent);
								}
								else {
									Intent download = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
									download.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", intent);
									startService(download);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio262599");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Same download path as group 11 but without autoplay, using the bound service when
			// available and a DOWNLOAD intent otherwise.
			case 12:
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							Intent download;
							if (audioCacheService == null) {
								download = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
								download.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
								startService(download);
							}
							else {
								audioCacheService.startDownload(track.uri);
							}
						}
					}
				}
				break;

			// Removes the cached copy by uri, directly on the bound service or through a DELETE
			// intent when unbound.
			case 19:
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							Intent delete;
							if (audioCacheService == null) {
								delete = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
								startService(delete);
							}
							else {
								audioCacheService.delete(track.uri);
							}
						}
					}
				}
				break;

			// Stops only when the service holds this same playlist and the selected row is its
			// current track; requests for other rows are consumed and ignored.
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;

			// Pauses under the same condition as stop: same playlist in the service and the
			// selected row is the current one.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				break;

			// Resets the track's cache status to NONE. If it is the service's current track of
			// this playlist, playback is stopped first. Without a bound cache service, the current
			// track is still stopped but its status is not reset. The list is redrawn only when
			// something was changed.
			case 18:
				{
					boolean updateList = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							updateList = true;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
						}
						else if (audioCacheService != null) {
							updateList = true;
							audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the radio controls, wires the buttons and sets up the list, then restores saved
	 * dialog, status and menu state. The autoplay extra is read only on a fresh launch. Unless the
	 * manager is already loading or expanding, expandable lists are loaded through the manager and
	 * plain lists are built straight from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio262599_activity_title);

		{
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				// NO_ID leaves the inflated layout's own view ids untouched, so the play, pause
				// and stop lookups below find their buttons.
				stub.setInflatedId(android.view.View.NO_ID);
				View controls = stub.inflate();
				if (controls == null)
					stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares to RecyclerView that its size does not depend on adapter contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = AppTheme.getThemeId(this);

		boolean trackInfoActive;
		// Every field the track-info dialog and menu depend on comes back from the bundle. A
		// partly fetched track counts as active track info.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a fetch was in progress, which also counts as track info
			// being active when choosing the load age below.
			if (trackInfoItem != null)
				trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;
		Intent startIntent = getIntent();
		// Restricting this to savedInstanceState == null keeps a rotation from replaying the
		// launch-time autoplay.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Avoids starting a second load or expansion while the manager is still busy from an
		// earlier instance; its broadcast will deliver the playlist instead.
		if (!Radio262599_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio262599_track_types, R.array.Radio262599_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. While a
				// track-info dialog is being restored, 0 is passed instead.
				long ageMillis = 0;
				if (!showingTrackInfo && !trackInfoActive)
					ageMillis = 86400000L;
				loadPlaylist(ageMillis);
			}
			else {
				// Non-expandable lists are built synchronously from the track file, title,
				// description and type arrays, with the saved shuffle mode and repeat OFF.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio262599/radio_playlist_12";
				expander = expander.addTracks(this, R.array.Radio262599_track_files, R.array.Radio262599_track_titles, R.array.Radio262599_track_descriptions,
						R.array.Radio262599_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updatePlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes the flags, because a restored instance already read
			// them from the bundle. Refresh progress is requested while an expansion runs and is
			// deferred until the menu exists.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio262599_track_types, R.array.Radio262599_track_files);
			if (Radio262599_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The current screen rotation is kept in displayRotation.
			displayRotation = display.getRotation();
		}

		// -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies real
		// colors.
		applyThemeColor(-1);
	}

	/**
	 * Managed-dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * The trackInfo strings are the dialog's contents. They survive recreation through
	 * onSaveInstanceState and are filled by task listeners and showTrackInfo.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Uri compared by isNewHtml to skip a stream metadata fetch; it is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView, because onPrepareDialog
	 * refills it on every show. OK and cancel both clear showingTrackInfo. The progress dialog's
	 * cancel aborts any running fetch and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
						})
						.create();
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is forced to always show as an action. The refresh item is kept only when
	 * needRefreshAction is set; it is then remembered and any deferred progress starts. Otherwise
	 * it is removed and the reference cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Handled cases return true without reaching the superclass. The repeat items report unhandled
	 * when there is no playlist. The shuffle items always report unhandled, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			{
				handled = true;
				// The scroll position is saved before expanding, so restoreListPosition brings the
				// user back to the same row when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio262599");
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				handled = true;
			}
			break;
		case R.id.share:
			{
				handled = true;
				String msgText = "";
				// Prefers the service's now-playing text, unless it equals R.string.no_track, and
				// appends the uri for remote tracks. Otherwise the playlist's current item is
				// described. With nothing to say, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
						msgText = getString(R.string.listening_to, trackText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (msgText.length() > 0)
							msgText += " ";
						msgText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msgText = describeTrack(playlist.getCurrentItem());
				}
				if (msgText.length() == 0)
					msgText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
				startActivity(intent);
			}
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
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
		// Saves the scroll position and current track each time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}
	/**
	 * For the info dialog, each section's heading, divider and text are hidden when the value is
	 * empty and shown otherwise. For the progress dialog, the fetch for trackInfoItem is started:
	 * stream metadata for live streams, tag reading for assets and local files. Every path ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null) {
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// The same hide-or-show pattern repeats for artist, album, year, listener info
					// and description; only a null or empty value hides a section.
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has been laid
								// out; scrolling immediately would happen before the text has any
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A uri equal to lastBadHtml skips the network query and shows the dialog
						// with empty metadata straight away.
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo( item, StreamMetadata.empty());
						}
					}
					else {
						trackInfoItem = item;
						// The listener stores the tag values before calling showTrackInfo with
						// null metadata, which then keeps this title for non-live tracks.
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(String title, String album, String artist, String year) {
								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								showTrackInfo(item, null);
							}
						};
						// Assets are opened relative to playlist.folder when one is set. For
						// example, folder "a" and uri "b.mp3" give "a/b.mp3".
						if (item.isAsset()) {
							// The asset is opened here on the calling thread and only the
							// descriptor is handed to the task.
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String fullPath;
								if (folder != null && !"".equals(folder))
									fullPath = folder + "/" + uri;
								else
									fullPath = uri;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo( item, null);
										}
									});
								}
							}
						}
						else {
							// Non-asset tracks are read from their uri by LocalInfoTask.
							LocalInfoTask localTask = new LocalInfoTask(callback);
							trackInfoTask = localTask;
							localTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// With no item to fetch, the progress dialog is removed again through the
					// handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the ringtone kinds from setRingtoneWithPermission, and
	 * pendingRequestType supplies the track index. The stored request is cleared whatever the
	 * outcome, including denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAs(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAs(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAs(pendingRequestType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	/**
	 * Only expandable lists react. The manager's saved status decides: EXPANDED triggers a fresh
	 * expansion, SAVED a reload accepting data up to 24 hours old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Radio262599_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (state == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while the info dialog is showing;
	 * otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds with a START intent only if neither a binding nor a pending bind exists;
		// onServiceConnected then completes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bind = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
			bind.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			bindService(bind, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and nulls the fields, so each start registers exactly one of each.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes title, time and buttons from the service, which does nothing until the service
		// reference exists.
		updatePlaybackUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds, unregisters the receivers and forgets cached views so they
	 * are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio262599_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			// Clearing both flags lets the next onStart bind again.
			serviceBound = false;
			bindRequested = false;
		}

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
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh indicator and drops any deferred request; onCreate or the manager
		// broadcasts start it again when needed.
		stopRefreshProgress();
	}

	/**
	 * A background of -1 leaves the controls' background alone. The accent, including -1 meaning
	 * "use the theme", goes to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int background, int accent) {
		if (background != -1) {
			backgroundColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(backgroundColor);
		}
		applyThemeColor(accent);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
	 * drives buttons, title, time and blinking and then redraws the list. POSITION_CHANGED updates
	 * seek bar and time. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR shows its message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name; a missing or unknown name makes
				// valueOf throw.
				PlaybackState newState = PlaybackState.valueOf(stateString);
				switch (newState) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					// Preparing, Stopped and Playing all stop the blinking and leave the time text
					// visible, since blinkTimer may have left it hidden.
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A real track title is blanked on stop, while the "no track" text is left in
					// place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused starts the blink that flashes the time text until the next state change
				// stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar only exists after a Stopped broadcast looked it up; without it,
				// only the time text follows the position.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the "no track" string. A new title arriving while the service
				// is stopped and a real title is shown becomes blank instead, matching the Stopped
				// handling.
				String newStatus = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				if (newStatus == null || newStatus.length() == 0)
					newStatus = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					newStatus = "";
				}
				setTrackTitle(newStatus);
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the saved repeat and shuffle
	 * modes, and reconcile it with the service's list. LOADED also saves the list and refreshes
	 * the controls; EXPANDED ends the refresh progress. NOT_LOADED falls back to expansion. An
	 * ERROR naming ERROR_EXPANDING also ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service holds no playlist or
				// the same list as the old one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode mode = getRepeatMode();
				final ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio262599_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					// Labelled block. If the service is playing a different playlist, the break
					// leaves the service untouched. If it holds another copy of this list, the new
					// copy's current index is matched to the playing item. In all other cases, the
					// service is given the new instance.
					syncPlayback:
					{
						Playlist targetPlaylist = playlist;
						if (audioService != null && targetPlaylist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.checkState();

								if (!servicePlaylist.equals(playlist)) {
									if (servicePlaylist.isSamePlaylist(targetPlaylist)) {
										int index = servicePlaylist.getCurrentIndex();
										// The service's index is trusted only if it still points
										// at the item actually playing. Otherwise the item is
										// searched in the new list, first by identity and then by
										// uri. For example, if index 3 is stale and the playing
										// item now sits at 5, indexOf returns 5.
										if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
											AudioItem activeItem = audioService.getCurrentItem();
											index = -1;
											if (activeItem != null) {
												index = targetPlaylist.indexOf(activeItem);
												if (index == -1)
													index = targetPlaylist.indexOfUri(activeItem.uri);
											}
										}
										// An item not found (-1) leaves the new list's current
										// index unchanged.
										if (targetPlaylist.isValidIndex(index))
											targetPlaylist.setCurrentIndex(index);
									}
									else
										break syncPlayback;
								}
								// The new instance inherits the service's playback state so the
								// list shows the right playing or paused row.
								targetPlaylist.playbackState = audioService.getState();
							}
							audioService.setPlaylist(targetPlaylist);
							audioService.playerType = 3;
						}
					}
					updatePlaylistView();
					savePlaylist();
					// Hands the playlist to the service a second time when the earlier check found
					// it idle or on this same list.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track restarts the blinking time text, since no Paused broadcast
					// will arrive for an already paused service.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same reconciliation as PLAYLIST_LOADED, but without saving or refreshing the
				// controls; the expansion was started with SAVE_AFTER_EXPANDING.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode mode = getRepeatMode();
				final ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio262599_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncPlayback:
					{
						Playlist targetPlaylist = playlist;
						if (audioService != null && targetPlaylist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.checkState();

								if (!servicePlaylist.equals(playlist)) {
									if (servicePlaylist.isSamePlaylist(targetPlaylist)) {
										int index = servicePlaylist.getCurrentIndex();
										if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
											AudioItem activeItem = audioService.getCurrentItem();
											index = -1;
											if (activeItem != null) {
												index = targetPlaylist.indexOf(activeItem);
												if (index == -1)
													index = targetPlaylist.indexOfUri(activeItem.uri);
											}
										}
										if (targetPlaylist.isValidIndex(index))
											targetPlaylist.setCurrentIndex(index);
									}
									else
										break syncPlayback;
								}
								targetPlaylist.playbackState = audioService.getState();
							}
							audioService.setPlaylist(targetPlaylist);
							audioService.playerType = 3;
						}
					}
					updatePlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops even when the manager supplied no playlist.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
					}
				}
			}
		}
	}
	/**
	 * Runs in the background over the playlist. It reconciles each cache record with the file on
	 * storage and with the service's playback state, then reports whether anything changed so
	 * onPostExecute can redraw the list once. Everything is read through the activity field, which
	 * must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio262599 activity;
		protected final void onCancelled()	{
		}
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				// Queued downloads are started only while NetworkState reports a connection.
				boolean downloadMode = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// one, so isCurrentItem is computed against it rather than a track of this
					// list.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A record marked cached whose file cannot be found is marked not on
							// device.
							if (cacheItem.cached) {
								boolean fileExists = false;
								// Files are checked only while storage is mounted. Otherwise
								// fileExists stays false, so cached entries are marked uncached
								// and DOWNLOADED entries are reset to NONE.
								if (storageMounted) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachePath = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
											fileExists = new File(cachePath).exists();
										}
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setOnDevice(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (storageMounted) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachePath = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
											fileExists = new File(cachePath).exists();
										}
									}
								}
								if (fileExists) {
									activity.audioCacheService.setOnDevice(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
								updated = true;
							}
							CacheState newState = cacheItem.state;
							// Queued, downloadable, non-live tracks start downloading while the
							// network is connected.
							if (downloadMode && newState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.startDownload(item.uri);
							}
							else if (newState == CacheState.PLAYING || newState == CacheState.STREAMING) {
								if (!playingThisPlaylist || !isCurrentItem) {
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current track's status mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and left alone otherwise.
						if (playingThisPlaylist && isCurrentItem) {
							AudioCacheService cacheService = activity.audioCacheService;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									cacheService.setStatus(uri, CacheState.STREAMING);
								else
									cacheService.setStatus(uri, CacheState.PLAYING);
								updated = true;
							}
							else if (activity.audioService.isPaused()) {
								cacheService.setStatus(uri, CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run; playback-related statuses and
					// queued downloads are left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (storageMounted) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachePath = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
											fileExists = new File(cachePath).exists();
										}
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setOnDevice(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (storageMounted) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachePath = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
											fileExists = new File(cachePath).exists();
										}
									}
								}
								if (fileExists) {
									activity.audioCacheService.setOnDevice(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
			}
			return updated;
		}
		@Override
		protected final void onPostExecute(final Boolean result) {
			// Results of a cancelled run are dropped, and the list is redrawn only when the
			// background pass reported a change.
			if (isCancelled())
				return;
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask syncTask;

	/**
	 * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
	 * onPrepareDialog rely on it for dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the time text between visible and invisible. It is started for paused
	 * playback and stopped, with the text made visible, on Preparing, Stopped and Playing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Shows the service position on the seek bar, when present, and in the time text; a position
	 * of -1 shows "0:00". It reposts itself every 1000 ms only while the service reports playing,
	 * so the loop ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText( TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText( "0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText( TimeFormatter.format(pos));
					}
					else {
						setTimeText( "0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * Negative indexes are ignored; any other index plays the track and logs a Play event.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0)
			return;

		playTrack(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio262599");

	}

	/**
	 * The playlist is handed to the manager through setLoadedPlaylist before the SAVE intent
	 * starts, so the service saves this exact instance to "Radio262599_playlist.json".
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.SAVE", null, this, Radio262599_PlaylistManager.class);
		save.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio262599_playlist.json");
		Radio262599_PlaylistManager.setLoadedPlaylist(playlist);
		startService(save);
	}

	/**
	 * Hands the manager a playlist built without addTracks. The track arrays are passed by
	 * resource id, and the manager saves after expanding. Completion arrives as PLAYLIST_EXPANDED
	 * or an ERROR broadcast, and refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio262599_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio262599/radio_playlist_12";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio262599_PlaylistManager.setLoadedPlaylist(expander.build());
		expand.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262599_track_files);
		expand.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262599_track_titles);
		expand.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262599_track_descriptions);
		expand.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262599_track_types);
		expand.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio262599_playlist.json");
		expand.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position. Pending autoplay runs only if the service is stopped, or paused on another
	 * playlist, so playback already under way is not interrupted. With nothing pending it returns
	 * early.
	 */
	private void updatePlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262599));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				boolean isPlaying = true;
				if (autoPlayTrack >= 0) {
					isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (autoPlayPending) {
					isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
						playTrack(0);
				}
				else
					return;
				autoPlayPending = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the activity's own preferences, so the index is kept per activity class; with nothing
	 * saved the list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is. With a playlist, the playback state
	 * name and current index are stored as well.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	/**
	 * Without the refresh item the request is remembered, and onCreateOptionsMenu starts the
	 * progress once the menu is built.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or any other state is treated as unmounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Acts only when the service plays this playlist. The title is refreshed only when no title
	 * view is cached, such as after playTrack or onStop cleared it. The time is shown,
	 * progressUpdater is scheduled while playing, and the play and pause buttons are updated.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			boolean playing = audioService.isPlaying();
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos;
				pos = audioService.getPosition();
				if (pos != -1)
					setTimeText( TimeFormatter.format(pos));
				else
					setTimeText( "0:00");
				if (playing && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else {
				setTimeText( "0:00");
			}
			updatePlayPauseButtons(playing);
		}
	}
}
