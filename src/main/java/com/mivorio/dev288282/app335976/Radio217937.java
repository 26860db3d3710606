/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives a bound
 * AudioService, and keeps the screen in step with it through local broadcasts.
 * Radio217937_PlaylistManager loads, expands and saves the playlist as a started service. It hands
 * playlists over through its static loaded-playlist slot and answers with broadcasts, which
 * PlaylistManagerReceiver turns into syncBridge and refreshList calls. Both sides share the
 * playlist field and the audioService reference, so most methods check both for null before
 * acting. onStart binds the service and registers the receivers, and onStop undoes both. Context
 * menus, managed dialogs and permission callbacks add track info, sharing, downloads and ringtone
 * setting on top.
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

public class Radio217937 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener, View.OnClickListener {
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstLaunch = true;

	/**
	 * A value of -1 means the theme has not been resolved yet. onCreate fills it from
	 * AppTheme.getThemeId, and the share fallbacks use it to look up the app name.
	 */
	int themeIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Holds a ringtone request while a permission prompt or the settings screen is open. The code
	 * is 1, 2 or 3 (ringtone, notification, alarm), and -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the chosen track, because the menu
	 * handlers pass the position as the second argument. It is reset to -1 together with
	 * permissionRequestCode.
	 */
	private int permissionRequestType = -1;

	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * The last text given to setTrackTitle. It is kept even when the view is missing so that
	 * onSaveInstanceState can persist it and onCreate can show it again. The receiver also
	 * compares it with the no_track string.
	 */
	private String statusText;
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * Set and cleared by cacheConnection together with cacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so that no cache reconciliation outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated body of dialog 2. onPrepareDialog fills its sections, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info body. It is reset to 0 for new info, saved across
	 * restarts, and applied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog case 2 and
	 * saved or restored with the instance state. An empty or null value hides the matching
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while progress dialog 3 is pending and
	 * is saved as "GettingTrackInfo", so onCreate can tell that a dialog was open.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The URI of the last stream whose metadata query came back null. It is written from the
	 * stream task callback and read on the UI thread, hence volatile. differsFromLastBad uses it
	 * so that stream is not queried again.
	 */
	volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than built in
     * place. It decides the loading path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are ready, in
	 * refreshList or onServiceConnected, and then the flag is cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, or null when the menu was built without it. Progress requests then fall
	 * back to the progressStarted flag.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that refresh progress was asked for before the menu item existed.
	 * onCreateOptionsMenu replays it, and it survives restarts through the instance state.
	 */
	private boolean progressStarted;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it. onCreate uses it to choose the load max age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoCache pendingLoader;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Default tint until applyThemeColor replaces it from the toolbar theme or the swatch text
	 * color.
	 */
	private int primaryColor = 0xdfffffff;

	/**
	 * Derived from primaryColor by applyThemeColor through ThemeUtils.getSecondaryColor.
	 */
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
	 * is called, so onStart and playTrack do not bind twice before the connection arrives. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected,
	 * so an entry that is not offered is also ignored if it arrives.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean shareInMenu = true;
	private boolean blinkVisible = false;

	/**
	 * Built while the activity is constructed on the main thread, so posted work runs on the UI
	 * thread. Task callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
	 * only on a fresh launch and consumed once by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text as the title followed by a parenthesised list of whichever of album,
	 * artist and year are non-empty. Remote items also get their URI. Without a title the URI
	 * alone is used. The result is always wrapped in the listening_to string. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 */
	private String buildTrackDescription(AudioItem track) {
		String s = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {

				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one part exists, so a bare title
				// stays bare.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";

					if (haveAlbum) {
						title += album;

						if (haveArtist) {
							title += ", " + artist;
						}

						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveArtist) {
						title += artist;

						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				s = title;
				// Remote tracks get their URI after a space so the shared text carries a playable
				// link.
				if (track.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += track.uri;
				}
			}
			else {
				// Without a title, the URI becomes the whole description. A null URI becomes
				// empty, so the format call below still gets a string.
				title = track.uri;

				if (title == null || title.length() <= 0) {
					title = "";
				}
				s = title;
			}
		}
		// A null track reaches this point with s empty, and that empty text is still formatted
		// into listening_to.
		Resources res = getResources();
		return res.getString(R.string.listening_to, s);
	}

	/**
	 * Storage write permission is checked before anything is handed to SetRingtoneService. Without
	 * it, the request is parked in the two fields and either a rationale dialog or the system
	 * prompt is shown, using the same request code. onRequestPermissionsResult can then map the
	 * code back to a ringtone type. With the permission already granted, the action runs at once
	 * and the parked request is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int type) {
		permissionRequestCode = requestCode;
		permissionRequestType = type;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int id) {
						switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// This uses the field rather than the parameter; it was set to the
							// same value above and stays set until the system answers.
							ActivityCompat.requestPermissions(Radio217937.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads
				// permissionRequestType for the position.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
			// code does nothing here but still clears the request below.
			switch (requestCode) {
				case 1:
					setAsRingtoneOfType(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOfType(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOfType(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
	 * may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles. For example, onCreate passes 86400000 ms, which is one day.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent i = new Intent("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.action.LOAD", null, this, Radio217937_PlaylistManager.class);
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio217937_playlist.json");
		i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}

	/**
	 * Used for streams and failed lookups, where there are no file tags, so album, artist and year
	 * are empty and their sections hide.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		showTrackInfo(item, metadata, "", "", "");
	}

	/**
	 * The work is posted to the UI thread because task callbacks call this. Clearing pendingItem
	 * first keeps onSaveInstanceState from reopening the progress dialog on restore. A file's tags
	 * give the album, artist and year.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
		// The fetch has finished, so its task reference is dropped before the UI work is queued.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismisses the "getting track info" progress dialog before the result dialog
					// is shown.
					removeDialog(3);

					String description = "";
					String shoutcast = "";

					// An identity comparison with the empty metadata object, which the stream
					// callback substitutes on failure. In that case only the item title is shown.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String nl = System.getProperty("line.separator");

						description = metadata.getSongTitle();
						// When the stream reports a song, it goes under the station title after a
						// blank line. For example, "Station" and "Artist - Song" become "Station",
						// an empty line, then "Artist - Song".
						if (description.length() > 0) {
							description = item.title + nl + nl + metadata.getSongTitle();
						}
						else {
							description = item.title;
						}

						// Any non-zero status counts as online. The lines that follow add listener
						// counts, peak, maximum and bitrate, each ending with the platform line
						// separator except the last.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						description = item.title;
					}

					trackInfoTitle = description;
					trackInfoShoutcast = shoutcast;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					// New info starts scrolled to the top; onPrepareDialog scrolls to this value
					// after layout.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog creates dialog 2 once through onCreateDialog and runs
					// onPrepareDialog on every show, which is where the fields set above are
					// rendered.
					showDialog(2);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * One click listener serves both buttons, and it tells them apart by the button id it
	 * receives. Dismissing the dialog any other way goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Returns false for a null URI or for the URI whose last metadata query failed.
	 * onPrepareDialog then shows empty stream info instead of querying again.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used on API 23 and later when the app cannot yet write system settings. OK opens this app's
	 * entry in the write-settings screen with request code 50, and onActivityResult resumes the
	 * parked ringtone request from there. Cancelling either way clears the request.
	 */
	private void requestWriteSettings(int requestCode, int type) {
		permissionRequestCode = requestCode;
		permissionRequestType = type;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {
				switch (id) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionRequestType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
					startActivityForResult(intent, 50);
					break;
				default:
					permissionRequestCode = -1;
					permissionRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, carrying over the current track and player state
	private void syncBridge(Playlist loaded) {
		// When the service holds an equal but distinct playlist, the current index is copied over.
		// The service's index is trusted only if the item at that index matches the service's
		// current item. Otherwise the current item is looked up in the loaded list, first by item
		// and then by URI. For example, the service is playing an item that the new list holds at
		// index 4, so the new list's current index becomes 4.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				Playlist.checkState();

				// The service's instance is compared with the newly loaded one. When they are the
				// same object there is no index to carry over.
				if (current != loaded) {
					// A different playlist in the service is left alone, so loading this screen's
					// list never replaces another screen's playback.
					if (!current.isSamePlaylist(loaded)) {
						return;
					}

					int index = current.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// Invalid indexes, including -1 from a failed lookup, leave the loaded list's
					// own current index unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when both references are the same object, so
				// the list matches what the service reports.
				loaded.playbackState = audioService.getState();
			}
			// This is reached when the service's playlist is null or was found to be the same
			// list. In both cases the loaded list is installed, with player type 3.
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The mode goes on both the activity's playlist and the service's playlist, which can be
	 * different objects. It is then persisted under PLAYLIST_MODE, which getPlaylistMode reads
	 * back for later loads and expansions.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist current;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		else {
			current = null;
		}

		if (current != null) {
			current.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getPlaylistMode call already sees
				// the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local playlist gets the field directly.
	 * The mode is persisted under REPEAT_MODE, which getRepeatMode applies to every playlist the
	 * manager delivers.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A color of -1 means the tint is taken from the text color of the toolbar theme; any other
	 * value is used as it is. The secondary color is then derived from the primary one. Play,
	 * pause and stop are tinted with SRC_IN, and the title and time texts are colored. onCreate
	 * passes -1, and onToolbarSwatchReady passes the swatch text color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (id != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;
		int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (id != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Position is an index into the playlist. The checks run in order: storage mounted, playlist
	 * present, valid item, not a live stream, and for ringtones a phone radio. Each failure shows
	 * its own toast. On success the item, its folder and the type go to SetRingtoneService, whose
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtoneOfType(final int position, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent pickerIntent = new Intent(this, SetRingtoneService.class);
					pickerIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
					pickerIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					pickerIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
					startService(pickerIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached, so calls made before the controls exist are simply
	 * ignored.
	 */
	private void setTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The playlist's current index is set first, even if the service is not yet available.
	 * Playback starts only when the adapter has an item there and the service reference exists.
	 * The play intent carries TRACK_INDEX. If the service is not bound yet, it is bound with the
	 * same intent and onServiceConnected refreshes the UI; otherwise the UI is refreshed right
	 * away.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else return;

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached view makes the next updatePlaybackUi look it up again and set
			// the now-playing title, because that method sets the title only when this cache is
			// null.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for saving even when the
	 * controls are not inflated.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private static String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist shell with this screen's path, automatic source, the saved shuffle mode,
	 * repeat off and this class as owner. The shell is stored in the manager's static slot before
	 * the EXPAND intent is sent. The intent names the four track arrays and the JSON file, and
	 * asks for a save after expanding. Progress shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio217937_PlaylistManager.class);

		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		ex.path = "Radio217937/radio_playlist_39";
		ex.source = Playlist.PlaylistSource.AUTOMATIC;
		ex.shuffleMode = getPlaylistMode();
		ex.repeatMode = Playlist.RepeatMode.OFF;
		ex.ownerClassName = getClass().getName();

		Radio217937_PlaylistManager.setLoadedPlaylist(ex.build());

		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio217937_track_files);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio217937_track_titles);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio217937_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio217937_track_types);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio217937_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created on the first call and only given the new playlist after that, so the
	 * scroll position and listeners survive reloads. The saved scroll position is then restored.
	 * Last, any pending autoplay is consumed.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio217937);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		boolean currentTrack;

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());

				// Playback starts when the service is stopped, or when it is paused on a different
				// playlist; && binds tighter than ||. For example, a service paused on this same
				// list is left paused. A playing service is never interrupted. Either way the
				// request is used up.
				if (audioService.isStopped() || audioService.isPaused() && !currentTrack) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !currentTrack) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes. This is separate from the
	 * activity-scoped file that getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. valueOf throws for a name that matches no constant and never
	 * returns null, so the fallbacks run only when nothing was saved. The fallbacks are, in order,
	 * the local playlist's mode, the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode;

		mode = null;
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Without a saved value, repeat is OFF. A saved name must match a RepeatMode constant, or
	 * valueOf throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Registered with LocalBroadcastManager from onStart to onStop. Every broadcast is ignored
	 * unless the service is playing this screen's playlist, so another screen's playback does not
	 * move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean currentTrack = isPlayingThisPlaylist();

			if (!currentTrack) {
				return;
			}

			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);

				switch (pbState) {
					// Preparing shows the now-playing text and the pause button, stops any pause
					// blink with the time forced visible, and resets the progress to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is looked up lazily here because onStop drops it. The title is
					// cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi restarts the once-a-second progress updater, which stops
					// rescheduling itself when playback pauses or ends.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused, the blink timer toggles the time text's visibility on each
					// tick. Other states stop it and force the text visible again, so it is never
					// left hidden.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
				}

				RecyclerView.Adapter adapter;
				// Every row is rebound after a state change so the list reflects the new playback
				// state.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent, and the time text is updated even
					// when there is no seek bar.
					int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");

				// An empty text means no track. A non-empty text is blanked when the service is
				// already stopped and the title is not the no_track text, so a late update does
				// not bring back a finished track's name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * The binder is a ServiceBinder whose serviceRef yields the AudioService. On connection the UI
	 * is refreshed and a paused session on this list starts the blink. The playlists are then
	 * reconciled: an empty service gets this screen's list, and a service already on an equal list
	 * has its instance adopted, so both sides share one object. Last, pending autoplay runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			boolean currentTrack;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				currentTrack = false;

				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					currentTrack = playlist.isSamePlaylist(pl);
					if (currentTrack) {
						playlist = pl;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}

				// Unlike refreshList, autoplay here runs regardless of the service's playback
				// state.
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
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The shared cache file is selected first, and then this screen's own cache file is merged
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Radio217937_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Clearing pendingLoader together with the flag means no loader is left waiting on a
			// cache service that is gone.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each tick shows or hides the time text according to blinkVisible and then flips it, so the
	 * text blinks while playback is paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once per run and posts itself again after 1000 ms only while the
	 * service is playing, so the loop ends by itself on pause or stop. A position of -1 means the
	 * service has none and shows "0:00". With no seek bar, the time view is used to post.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads the activity-scoped "listIndex", written by saveListPosition, and scrolls there; with
	 * nothing saved it scrolls to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null) {
			int index = sharedPref.getInt("listIndex", 0);
			LinearLayoutManager layoutManager = this.layoutManager;
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
	 * records the playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			int position = index != RecyclerView.NO_POSITION ? index : 0;

			SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False without a service or a playlist. Sameness comes from Playlist.isSamePlaylist, not
	 * identity, so a reloaded copy of the same list still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null) {
			return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer releases
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as having a phone. PHONE_TYPE_NONE marks devices
	 * without a phone radio, where setting a ringtone is refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A background pass that checks the cache records of every playlist track against the files on
	 * disk and the service's playback state. The owner must be set before execute. It returns a
	 * Boolean saying whether anything changed, and onPostExecute then redraws the list. The loop
	 * checks isCancelled on every track, so onStop's cancel(true) ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio217937 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			Boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean autoDownloadAllowed = NetworkState.isConnected();
				AudioCacheService cache = owner.cacheService;

				if (owner.audioService != null) {
					// Status writes for the current track happen only when the service is on this
					// playlist. Otherwise every stale PLAYING or STREAMING mark in the list is
					// stopped.
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentAudioItem;

					if (playingThisPlaylist) {
						currentAudioItem = owner.audioService.getCurrentItem();
					}
					else {
						currentAudioItem = AudioItem.empty();
					}

					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						boolean sameTrack;

						if (item != null) {
							String url = item.uri;
							sameTrack = item.isSameAs(currentAudioItem);

							if (cache.hasItem(url)) {
								CacheItem cacheItem = cache.getItem(url);

								// An entry marked as cached whose file is gone, or whose storage
								// is unmounted, is marked as not on the device.
								if (cacheItem.cached) {
									String fileName = cacheItem.fileName;
									boolean fileExists = storageMounted && cache != null && fileName != null && fileName.length() > 0 && new File(cache.getCacheDirectory(), fileName).exists();

									if (!fileExists) {
										cache.setOnDevice(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									String fileName = cacheItem.fileName;
									boolean fileExists = storageMounted && cache != null && fileName != null && fileName.length() > 0 && new File(cache.getCacheDirectory(), fileName).exists();

									if (fileExists) {
										cache.setOnDevice(url, true);
									}
									else {
										cache.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only while connected, and only
								// for downloadable items that are not live streams.
								if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.startDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !sameTrack)) {
									cache.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's status is written even when it has no cache
							// entry: STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingThisPlaylist && sameTrack) {
								if (owner.audioService.isPlaying()) {
									cache.setStatus(url, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused()) {
									cache.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; no downloads are started and no
					// playback statuses are changed.
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (cache.hasItem(url)) {
								CacheItem cacheItem = cache.getItem(url);

								if (cacheItem.cached) {
									String fileName = cacheItem.fileName;
									boolean fileExists = storageMounted && cache != null && fileName != null && fileName.length() > 0 && new File(cache.getCacheDirectory(), fileName).exists();

									if (!fileExists) {
										cache.setOnDevice(url, false);
									}
									else {
										// The continue statements skip the changed flag for
										// entries that needed no correction.
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									String fileName = cacheItem.fileName;
									boolean fileExists = storageMounted && cache != null && fileName != null && fileName.length() > 0 && new File(cache.getCacheDirectory(), fileName).exists();

									if (fileExists) {
										cache.setOnDevice(url, true);
									}
									else {
										cache.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}

			}
			else if (owner.playlist != null) {
				AudioCacheService cache = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The background pass always returns a Boolean, so this cast and its unboxing hold for
			// every run that completes.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh action view shows progress. If the menu has not been created yet, the
	 * request is remembered and onCreateOptionsMenu replays it.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * Nothing is updated unless the service is playing this screen's playlist. The title is set
	 * only when its cached view is null, so callers that want a fresh title clear trackTitleView
	 * first. A position of -1 shows "0:00". While playing, the progress loop is started.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTimePosition = audioService.getPosition();

				setTimeText(currentTimePosition != -1 ? TimeFormatter.format(currentTimePosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause is shown only when playing and the service is on this list. For example, if the
		// service plays another screen's playlist, play is shown here.
		boolean isCurrentPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The current playlist goes into the manager's static slot and a SAVE to the shared JSON file
	 * is requested; completion is announced as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.action.SAVE", null, this, Radio217937_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio217937_playlist.json");

		Radio217937_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both ringtone results are received, and neither changes anything on this screen.
			if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's answers. Loaded and expanded playlists are taken from the
	 * manager's static slot, given the saved repeat and shuffle modes, synced into the service and
	 * shown. A missing playlist triggers an expansion, and an expansion error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean currentTrack = false;
				Playlist.ShuffleMode shuffle;
				Playlist.RepeatMode repeat;
				repeat = getRepeatMode();
				shuffle = getPlaylistMode();

				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					// This is computed before the playlist field is replaced, so it compares the
					// service with the previous list. It is true when the service has no playlist.
					// It can be true only with a service, which keeps the setPlaylist call below
					// safe.
					currentTrack = pl == null || pl.isSamePlaylist(playlist);
				}
				Playlist pl = Radio217937_PlaylistManager.getLoadedPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncBridge(playlist);

					refreshList();
					// A freshly loaded list is written back at once, so the saved file reflects
					// the modes just applied.
					savePlaylist();

					if (currentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the track arrays are expanded instead and
				// the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This mirrors the loaded case, with two differences: no save is requested here,
				// because the expand intent asked for a save after expanding, and the refresh
				// progress is always stopped, even when the slot held no playlist.
				boolean currentTrack = false;
				Playlist.ShuffleMode shuffle;
				Playlist.RepeatMode repeat;
				repeat = getRepeatMode();
				shuffle = getPlaylistMode();

				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					currentTrack = pl == null || pl.isSamePlaylist(playlist);
				}
				Playlist pl = Radio217937_PlaylistManager.getLoadedPlaylist();

				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncBridge(playlist);

					refreshList();

					if (currentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING gets a response, which stops the refresh progress; other
				// statuses are ignored. The name must match a PlaylistStatus constant, or valueOf
				// throws.
				String loadState = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");

				if (loadState != null) {
					switch (PlaylistStatus.valueOf(loadState)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	@Override
	public void onTrackClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		String pageName = getActivityTitleForAnalytics();
		String eventKey = getEventKey();

		Analytics.logEvent("Radio", "Play", "Radio217937");
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// ringtones only on devices that have a phone
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio217937_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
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

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					Intent playIntent;

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					String pageName = getActivityTitleForAnalytics();
					String eventKey = getEventKey();

					Analytics.logEvent("Radio", "Play", "Radio217937");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode;

				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		int type = item.getGroupId();

		if (position != -1) {
			Intent intent;

			switch (type) {
			case 1: {
				if (allowRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (allowShare) {
					intent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(position);

						if (track != null) {
							String shareText = buildTrackDescription(track);
							if (shareText.length() == 0) {
								// A track whose description comes out empty is shared as
								// "listening to" the app name instead.
								shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				String pageName = getActivityTitleForAnalytics();
				String eventKey = getEventKey();

				Analytics.logEvent("Radio", "Play", "Radio217937");
				break;
			case 6:
				AudioItem selected;
				if (playlist != null) {
					selected = playlist.getItem(position);

					if (selected != null) {
						pendingItem = selected;
						// Only the item is stored here; showing dialog 3 runs onPrepareDialog,
						// which starts the matching info fetch.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. With flags 0, a match on
						// an earlier one with an equal intent would otherwise return that one with
						// its old extras, such as a different track index.
						int notificationId = IdGenerator.next();
						PendingIntent realIntent;
						Intent oneTimePlay;
						Intent cacheIntent;
						AudioCacheService cache = cacheService;
						PendingIntent requestPlay;
						Playlist playing = playlist;
						String trackTitle = track.title;

						oneTimePlay = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
						oneTimePlay.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
						oneTimePlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

						if (playing != null) {
							oneTimePlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playing.id);
						}
						oneTimePlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio217937_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							oneTimePlay.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
						}
						// The play request carries a second PendingIntent that reloads this
						// screen's JSON playlist, along with the playlist id and the manager's
						// action prefix.
						Intent loadIntent = Radio217937_PlaylistManager.buildLoadIntent(this, "Radio217937_playlist.json");
						realIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

						oneTimePlay.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", realIntent);
						requestPlay = PendingIntent.getService(this, notificationId, oneTimePlay, 0);

						if (requestPlay != null) {
							if (cache != null) {
								String uri = track.uri;
								boolean manual = true;

								// A bound cache service downloads directly and fires requestPlay
								// afterwards. Without one, a DOWNLOAD intent with AUTOPLAY and the
								// same PendingIntent is sent to the cache service instead.
								cache.download(uri, false, manual, requestPlay);
							}
							else {
								cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", requestPlay);
								startService(cacheIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio217937");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						AudioCacheService cache = cacheService;

						if (cache != null) {
							// A plain download without autoplay: it goes directly through a bound
							// cache service, or through a DOWNLOAD intent with AUTOPLAY false.
							cache.startDownload(track.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					AudioCacheService cache = cacheService;

					// Cancelling needs the bound cache service; with none bound, nothing is sent.
					if (cache != null) {
						AudioItem track = playlist.getItem(position);

						if (track != null) {
							cache.cancelDownload(track.uri);
						}
					}
				}
				break;
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				boolean stopped = false;

				// If the row is the current track on this list, playback stops at once and the
				// cache status resets to NONE. For any other row only the cache status is reset.
				// Either way the list is redrawn.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;

						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
						}
						stopped = true;
					}
					else if (cacheService != null) {
						cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
						stopped = true;
					}

					if (stopped) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if (track != null) {
						AudioCacheService cache = cacheService;

						// Deletion goes through the bound cache service when there is one, and
						// through a DELETE intent otherwise.
						if (cache == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						} else {
							cacheService.delete(track.uri);
						}
					}
				}

				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		}
		else return super.onContextItemSelected(item);
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showingDialog = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio217937_activity_title);

		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated controls' own id, so later lookups of the controls still
			// work.
			audioControlsStub.setInflatedId(View.NO_ID);
			if (audioControlsStub.inflate() == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means the progress dialog was open; the load below then
			// passes a max age of 0 instead of one day.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				showingDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The intent extras are read only on a fresh launch, so a restart after rotation does not
		// replay the autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Radio217937_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio217937_track_types, R.array.Radio217937_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With no track info dialog in play, a saved playlist up to 86400000 ms (one day)
                // old is accepted; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio217937/radio_playlist_39";
                // Playlists that need no expansion are built synchronously from the four arrays
                // and shown at once, without going through the manager.
                expander = expander.addTracks(this, R.array.Radio217937_track_files, R.array.Radio217937_track_titles, R.array.Radio217937_track_descriptions, R.array.Radio217937_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
		}
		else {
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio217937_track_types, R.array.Radio217937_track_files);
				refreshNeeded = playlistExpandable;
			}
			// A running expansion shows progress again; a plain load does not.
			if (Radio217937_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adspace = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adspace);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case 2: {
			android.support.v7.app.AlertDialog.Builder builder;

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				startRefreshProgress();
			}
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
		LinearLayout adspace = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adspace);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			shuffle = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_on));
			break;
		case R.id.shuffle_mode_off:
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, getString(R.string.repeating_all_songs));
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, getString(R.string.repeating_current_song));
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, getString(R.string.repeat_is_off));
				handled = true;
			}
			break;
		case R.id.share:
			String shareText = "";

			// The service's text is used only when it is non-empty and is not the no_track string.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackDescription(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");

			share.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(share);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			String pageName = getActivityTitleForAnalytics();
			String eventKey = getEventKey();

			Analytics.logEvent("Radio", "Refresh", "Radio217937");
			handled = true;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View segView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (segView != null) segView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (segView != null) segView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				segView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (segView != null) segView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (segView != null) segView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				segView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (segView != null) segView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (segView != null) segView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				segView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (segView != null) segView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (segView != null) segView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				segView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (segView != null) segView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView;

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (segView != null) segView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				if (item.type.isLiveStream()) {
					final String streamUri = item.uri;
					// Example: a stream that failed last time has its URI in lastBadHtml, so it
					// gets empty metadata right away and no query.
					boolean execute = differsFromLastBad(streamUri);

					if (execute) {
						pendingItem = item;
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							@Override
							public final void onStreamInfo(StreamMetadata metadata) {
								if (metadata == null) {
									// remember the stream so it is not queried again
									lastBadHtml = streamUri;
									metadata = StreamMetadata.empty();
								}
								showTrackInfo(item, metadata);
							}
						};
						// Recorded in infoTask so that cancelling the progress dialog or
						// destroying the activity can cancel it.
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(streamUri);
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfoReady(String title, String album, String artist, String year) {
							showTrackInfo(item, null, album, artist, year);
						}
					};

					// Asset paths are resolved against the playlist folder; for example, folder
					// "radio" and URI "a.mp3" open "radio/a.mp3". A failure to open shows the info
					// with the title only.
					if (item.isAsset()) {
						AssetInfoTask getter = new AssetInfoTask(callback);

						infoTask = getter;
						try {
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							getter.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						// Items that are neither streams nor assets are read from their URI as a
						// local path.
						LocalInfoTask getter = new LocalInfoTask(callback);
						infoTask = getter;
						String path = item.uri;
						getter.execute(path);
					}
				}
			}
			else {
				// Reached when the dialog is recreated with no pending fetch; the dialog is
				// removed on the next UI pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOfType(permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			PlaylistStatus state;

			AdManager.refresh();
			state = Radio217937_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressStarted);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio217937_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also resets bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again, and updatePlaybackUi
		// then resets the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
