/*
 * A radio playlist screen: it lists tracks in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents. Local broadcasts keep the play/pause
 * buttons, the time text and the title in step with the service. When the playlist is marked
 * expandable, a playlist manager service loads, expands and saves it as a JSON file, hands it over
 * through a static slot and reports back by broadcast; otherwise it is built at once from resource
 * arrays. Item context menus set sounds after two permission steps, share, show a track info
 * dialog fed by async lookups, or manage cached downloads. Binding and receivers start in onStart
 * and are released in onStop.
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
 * Serves as its own click listener for the control buttons and as the adapter's listener for track
 * taps and item context menus.
 */
public class Radio180270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * -1 means not resolved yet; onCreate fills it from AppTheme.getThemeId, and the share
	 * fallback text uses it to look up the app name.
	 */
	int themeId = -1;
	/**
	 * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) or -1 for none; the
	 * same value is used as the runtime permission request code, so onRequestPermissionsResult can
	 * map the result back to a type.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position waiting on a permission grant, or -1; it is reset together with
	 * pendingPermissionType on every exit path.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Records the request first, because the permission result arrives later in a different
	 * callback. If storage write permission is missing, it shows a rationale dialog or asks the
	 * system directly, using the sound type as request code; if it is already granted, it applies
	 * the sound at once. For example, type 2 at position 5 with the permission held calls
	 * setAsSound(5, TYPE_NOTIFICATION) and clears the pending pair.
	 */
	private void requestSaveAsSound(int ringtoneType, int pos) {
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = pos;

		boolean haveWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!haveWriteExternalPermission) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We can show a confirmation dialog
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission. The result will be received in onRequestPermissionsResult()
								ActivityCompat.requestPermissions(Radio180270.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A refusal clears the pending pair, so a later result or settings
								// return cannot act on a stale position.
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing without a button (back key or outside touch) is treated as a
					// refusal.
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission. The result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				// Only types 1 to 3 do anything; any other value falls through, and the pending
				// pair is still cleared below.
				case 1:
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, which adopts the playlist or falls back to expanding it. A value of
	 * 0 forces a fresh expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.LOAD", null, this, Radio180270_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180270_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity; lookup
	 * callbacks and showTrackInfo use it to get onto the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The track info lookup in flight; callbacks only act while it is non-null, so setting it to
	 * null is how cancellation, completion and destruction silence late results.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The item whose info is being fetched. It is saved in instance state only while non-null,
	 * which tells a recreated activity that a lookup was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The track info strings below fill the info dialog in onPrepareDialog and survive recreation
	 * through onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live stream's uri before a lookup; when they match, the dialog opens without
	 * fetching metadata. It is restored from saved state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while the info dialog is on screen; OK or cancel clears it. When restored as true,
	 * onCreate forces a fresh playlist read.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu then expands the action view.
	 */
	private boolean startProgressWhenActionReady;
	private MenuItem refreshItem;
	/**
	 * Whether the refresh menu item is kept; it follows playlistExpandable and is saved across
	 * recreation.
	 */
	private boolean needRefresh;
	/**
	 * True when the playlist comes from the manager service rather than built-in arrays; it
	 * controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by whichever
	 * of onServiceConnected and refreshPlaylistView first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;

	private static boolean sDefaultFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio180270_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoCache pendingState;
	private Playlist playlist;
	/**
	 * Created lazily by showToast and reused, so each message updates the same toast object
	 * instead of making a new one.
	 */
	private Toast toast = null;
	/**
	 * Default colours kept until applyThemeColors replaces them with the theme or swatch colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int swatchColor;
	/**
	 * Taken from the binder in onServiceConnected. It stays null until then and is nulled in
	 * onDestroy, so every use is guarded.
	 */
	private AudioService audioService;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private PlaylistCacheTask refreshTask;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is true only after onServiceConnected; bindRequested stops a second bindService
	 * while one is already pending. onStop resets both after unbinding, so the next onStart binds
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The sound-type menu entries are off by default, so unless these are changed the item menu
	 * offers only track info and share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml; when lastBadHtml is
	 * null, any non-null value counts as different.
	 */
	private boolean isDifferentFromLast(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Before API 23 the system settings write permission is granted at install, so this returns
	 * true; from API 23 on, the user toggles it and Settings.System.canWrite reports it.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Stores the pending request, then on OK opens the system screen where the user allows this
	 * app to modify settings. The return is handled in onActivityResult under request code 50,
	 * which continues the chain at requestSaveAsSound.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int pos) {
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
								startActivityForResult(intent, PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the pending request
	 * through requestSaveAsSound, which next checks storage permission. A refusal clears the
	 * pending pair. Other request codes go straight to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestSaveAsSound(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type stored earlier. A grant applies the sound to the stored
	 * position. A denial, or an empty grantResults array (as when the request is interrupted),
	 * does nothing. The pending pair is cleared in every case, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// True when no TelephonyManager is available or it reports any phone type other than NONE;
		// a device reporting PHONE_TYPE_NONE gets false, which hides the ringtone entry and blocks
		// ringtone requests.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only the exact MEDIA_MOUNTED state counts; a read-only mount or removed card returns
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showToast(String text) {
		// Null or empty text is ignored, so callers may pass optional messages straight through.
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * A swatch of -1 means none was found, and the control bar keeps its background. The vibrant
	 * colour is passed on either way; -1 there makes applyThemeColors fall back to the toolbar
	 * theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(vibrantColor);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is still saved in
	 * instance state. The view lookup is cached, and callers that null trackTitleView force a
	 * fresh lookup on the next call.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * With -1 it resolves the toolbar theme's text colour; if that attribute is missing, the
	 * previous primaryColor stays. Any other value becomes the primary colour directly.
	 * secondaryColor is derived from the primary through the themed context. The play, pause and
	 * stop icons and both texts are tinted with primaryColor, and each view is skipped if it is
	 * absent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
				color = primaryColor;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), primaryColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(primaryColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in this order: external storage mounted, playlist present, position valid, item not a
	 * live stream, and telephony present when a ringtone is wanted. Each failure shows a long
	 * toast naming the problem. If all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService. For example, a notification sound on a device without telephony still
	 * proceeds, because only TYPE_RINGTONE needs it.
	 */
	private void setAsSound(int pos, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist list = playlist;
			if (list != null) {
				AudioItem item = list.isValidIndex(pos) ? list.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", list.folder);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index even without a service, but the item is read from the
	 * adapter, and nothing is sent unless both the item and audioService exist. The play intent
	 * goes out through startService so playback can outlive the binding. If not bound yet, it
	 * binds and onServiceConnected refreshes the UI; otherwise updateNowPlayingUi runs at once.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(pos);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", pos);
				startService(intent);
				// Nulling the cached title view makes updateNowPlayingUi rewrite the title, since
				// it only sets the title when this view is null.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	@Override
	public void onTrackClick(int pos) {
		// Negative positions from the adapter are ignored, so playTrack only sees real rows.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio180270");
	}

	/**
	 * Each entry carries the action in its group id and the playlist position in its item id;
	 * onContextItemSelected decodes both. An invalid position yields an empty menu. The track info
	 * entry (group 6) appears only when the item exists. The sound entries appear only when
	 * enabled, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 falls back to
		// the default handling.
		int pos = item.getItemId();
		if (pos == -1) {
			// Bad position
			return super.onContextItemSelected(item);
		}

		Intent shareIntent = null;
		// onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; groups 11 to 19 cover download,
		// cache and playback actions on a single item. Every handled group returns true even when
		// its guards stop it from acting.
		switch (item.getGroupId()) {
			// Sound groups check the system settings permission first and then storage through
			// requestSaveAsSound, so a user may see two prompts in a row.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSaveAsSound(1, pos);
					} else {
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if(canWriteSettings()) {
						requestSaveAsSound(2, pos);
					} else {
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSaveAsSound(3, pos);
					} else {
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// If the built text comes back empty, the share falls back to the
							// listening-to message with the app name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// Only stores the item; the lookup itself starts in onPrepareDialog when
						// the progress dialog is shown.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download then play: builds a PendingIntent that asks AudioService to play this index
			// once the download ends. It carries the playlist id, the manager prefix, the title
			// and a nested PendingIntent that reloads the playlist file. Each PendingIntent gets a
			// fresh request code, because with flags 0 a matching earlier one would be returned
			// with its old extras.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio180270_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
						}
						Intent loadIntent = Radio180270_PlaylistManager.createLoadIntent(this, "Radio180270_playlist.json");
						playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent,0));
						PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent,0);
						if (playService != null) {
							// A bound cache service is called directly; otherwise the same request
							// is queued through an intent with the autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playService);
							} else {
								Intent queueIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
								queueIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playService);
								startService(queueIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio180270");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without autoplay. It calls the bound cache service directly, or starts it
			// with a DOWNLOAD intent when it is not bound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent queueIntent;
						if (audioCacheService == null) {
							queueIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
							queueIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
						} else {
							audioCacheService.startDownload(audioItem.uri);
							queueIntent = null;
						}
						if (queueIntent != null) {
							startService(queueIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it the request is
				// dropped.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio180270");
				break;
			// Pause and stop only act when this row is the service's current track in the same
			// playlist, so a menu on another row cannot pause unrelated playback.
			case 16:
				if (audioService != null) {
					Playlist playlist = this.playlist;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(shareIntent);
					}
				}
				break;
			case 17:
				if (audioService != null) {
					Playlist playlist = this.playlist;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(shareIntent);
					}
				}
				break;
			// On the current track it stops playback and resets the cache status; on any other
			// track it resets the status only when the cache service is bound. In either case the
			// list is redrawn so the row shows the new status.
			case 18:
				if (audioService != null) {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setStatusCode(playlist.getUri(pos), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setStatusCode(playlist.getUri(pos), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						Intent deleteIntent;
						if (audioCacheService == null) {
							deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
						} else {
							audioCacheService.delete(audioItem.uri);
							deleteIntent = null;
						}
						if (deleteIntent != null) {
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order here matters: the controls are inflated and the buttons wired, the
		// RecyclerView is set up before any refreshPlaylistView call, saved state is restored, and
		// only then is the playlist source chosen.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(Radio180270.this);
		setToolbarTitle(R.string.Radio180270_activity_title);

		View controls = null;
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			stub.setInflatedId(View.NO_ID);
			controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}

		// Get saved state
		boolean gettingTrackInfo = false;
		// Restores the track info dialog state, the title and the refresh-spinner flags. A
		// non-null saved trackInfoItem means a lookup was pending when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Try to create playlist
		Intent startIntent = getIntent();
		// The autoplay extra is read only on a fresh launch, so a rotation does not restart
		// playback.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, no second request is started; the result
		// will arrive by broadcast. The expandable flag is recomputed only on a fresh launch,
		// since otherwise it was restored.
		if (Radio180270_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio180270_track_types,
						R.array.Radio180270_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio180270_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio180270_track_types,
					R.array.Radio180270_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000 ms × 60 × 60 × 24 = 86,400,000 ms. A saved playlist older than that is not
				// accepted. Zero is used when a track info dialog was open or pending, to force a
				// fresh read.
				long maxAgeMillis = 1000L*60*60*24; // 24 hours
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L; // Force re-read
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// shuffle taken from saved preferences and repeat off, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio180270/radio_playlist_28";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio180270_track_files, R.array.Radio180270_track_titles, R.array.Radio180270_track_descriptions, R.array.Radio180270_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				this.playlist = tracks.build();
				refreshPlaylistView();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the content ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save initial display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Applies the theme text colour before any toolbar swatch arrives; onToolbarSwatchReady
		// may repaint later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show the content ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * On connection it stores the service, refreshes the controls and stops the time blinking if
	 * playback is paused. It then reconciles playlists: an empty service gets this screen's list,
	 * and a service holding the same list lends its instance, so index and state are shared. A
	 * different non-empty service playlist is left alone. Any pending autoplay runs last, and the
	 * explicit index takes priority over playing from track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.stop();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service does not have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Activity and service playlists are the same
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, selects a cache by file name, then merges a second,
	 * screen-specific file name into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio180270_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingState = null;
		}
	};

	/**
	 * Reads the play mode, binds to AudioService unless bound or already binding, and registers
	 * the three local receivers once each. onStop undoes each registration. The final UI refresh
	 * does nothing until the service is bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean blink = false;
	/**
	 * Each tick flips the time text between visible and invisible. The first tick, with blink
	 * false, hides it. BlinkTimer decides the timing.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blink ? View.VISIBLE : View.INVISIBLE);
				blink = !blink;
			}
		}
	});

	/**
	 * Reads the service position and shows it on the seek bar and as formatted time; -1 means no
	 * position and shows 0:00. While the service reports playing, it re-posts itself one second
	 * later, so the ticking stops once playback stops.
	 */
	private Runnable progressRunner = new Runnable() {
		public void run() {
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
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The pending lookup item is saved only while non-null, which is how onCreate tells that a
		// lookup was in progress.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);		
		// The scroll offset is read from the live dialog view; if the dialog is not showing, the
		// previous trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	@Override
	public void onPause() {
		super.onPause();

		// Saving here lets refreshPlaylistView scroll back to the same row later.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * The playlist is handed over through the manager's static slot before the service starts,
	 * because the SAVE intent carries only the file name; the service writes that slot to the JSON
	 * file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.SAVE", null, this, Radio180270_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180270_playlist.json");

		Radio180270_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It
		// cancels the cache refresh, unbinds and resets the bind flags so onStart binds afresh,
		// and unregisters the receivers so nothing updates a stopped screen. Cached views are
		// dropped and the spinner is collapsed.
		super.onStop();

		if (playlistExpandable && !Radio180270_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Nulling metadataTask makes any late lookup callback fail its metadataTask != null
		// check and be ignored.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only an expandable playlist is refreshed. A manager status of EXPANDED triggers another
	 * expand, SAVED reloads the file with the 24-hour limit, and any other status leaves the list
	 * as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistInfo = Radio180270_PlaylistManager.readStatus(this);
			if (playlistInfo == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistInfo == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000L*60*60*24; // 24 hours
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * Play hands this playlist to the service and starts it at the current index, or 0 with no
	 * playlist. Previous and next go to the service when it holds this playlist; otherwise only
	 * the local index moves and the list is redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, and a missing playlist counts as OFF, so the first tap selects ONE_TRACK.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio180270");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (nextMode) {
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
	}

	/**
	 * "Playing" here means the service holds the same playlist by isSamePlaylist, not that audio
	 * is running.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the service plays and holds
	 * this playlist, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Expands the spinner now if the menu exists; otherwise it sets a flag that
	 * onCreateOptionsMenu acts on.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * The expander here gets no tracks added. Instead the resource ids of the track arrays travel
	 * in the intent, and the manager builds and saves the list, answering with PLAYLIST_EXPANDED
	 * or an ERROR broadcast. The spinner stays up until that broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180270_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio180270/radio_playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio180270_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180270_track_files);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180270_track_titles);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180270_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180270_track_types);
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio180270_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when the
	 * cached title view was cleared, and a position of -1 shows 0:00. While playing, it schedules
	 * progressRunner to keep the time ticking.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String formatted;
				if (position != -1) {
					formatted = TimeFormatter.format(position);
				} else {
					formatted = "0:00";
				}
				setTimeText(formatted);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunner, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareInActionBar is set, share is shown in the bar with its icon; otherwise it is
		// removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that can be refreshed; a spinner requested
		// earlier is started now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Builds the share text from the title with artist, album and year in parentheses, then the
	 * uri for remote items. For example, title "Song", artist "A", no album, year "1999" and
	 * remote uri "u" give "Song (A, 1999) u". With no title, the uri alone is used. With neither,
	 * the listening-to message gets an empty insert.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String intro = "";
		AudioItem item = audioItem;
		if (item != null) {
			String tag = item.title;
			if (tag == null || tag.length() <= 0) {
				tag = item.uri;
				if (tag != null && tag.length() > 0) {
					intro = item.uri;
				}
			} else {
				intro = tag;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					tag += " (";
					if (haveArtist) {
						tag += artist;
						if (haveAlbum) {
							tag += ", " + album;
						}
						if (haveYear) {
							tag += ", " + year;
						}
					} else if (haveAlbum) {
						tag += album;
						if (haveYear) {
							tag += ", " + year;
						}
					} else if (haveYear) {
						tag += year;
					}
					tag += ")";
				}

				if (item.isRemote()) {
					if (tag.length() > 0) {
						tag += " ";
					}
					tag += item.uri;
				}
				intro = tag;
			}
		}
		return getString(R.string.listening_to, intro);
	}

	/**
	 * Shuffle items do not set handled, so super also sees them. Repeat items count as handled
	 * only when a playlist exists. Share uses the service's now-playing text plus the uri of a
	 * remote item, then this playlist's current item, and finally the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio180270.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio180270");
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences file. A missing value scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int top = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(top);
			}
		}
	}

	/**
	 * Saves the first completely visible row, with NO_POSITION (-1) stored as 0, along with the
	 * playlist's playback state and current track. commit writes synchronously before onPause
	 * returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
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
	 * Every broadcast is ignored unless the service holds this playlist, so playback of another
	 * list cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
				// The state name must match an AudioService.PlaybackState constant; valueOf throws
				// for any other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets the seek bar and time, shows play, starts the blinking and
					// blanks the title unless it already shows the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.stop();
						}
						break;
				}
				// The list is redrawn after every state change so the rows can show the current
				// track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While stopped, a real title is
				// blanked instead, matching what the Stopped state does.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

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
	 * Receives the playlist manager's results for this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Repeat comes from getRepeatMode on load, shuffle from getPlaylistMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode;
				boolean usedService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio180270.this.playlist)) {
					usedService = false;
				}
				shuffleMode = getPlaylistMode();
				Playlist playlist = Radio180270_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio180270.this.playlist = playlist;
					Radio180270.this.playlist.repeatMode = repeatMode;
					Radio180270.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(Radio180270.this.playlist);
					refreshPlaylistView();
					// Saving right after the load writes these modes back to the JSON.
					savePlaylist();
					if (usedService) {
						audioService.setPlaylist(Radio180270.this.playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.stop();
						}
					}
				}
			} else if ("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved file is answered by rebuilding the playlist from
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded mirrors the loaded case without saving or the UI refresh, since the
				// manager saves after expanding, and it also hides the spinner.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode;
				boolean usedService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio180270.this.playlist)) {
					usedService = false;
				}
				shuffleMode = getPlaylistMode();
				Playlist playlist = Radio180270_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio180270.this.playlist = playlist;
					Radio180270.this.playlist.repeatMode = repeatMode;
					Radio180270.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(Radio180270.this.playlist);
					refreshPlaylistView();
					if (usedService) {
						audioService.setPlaylist(Radio180270.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// ERROR_EXPANDING is the only status acted on; a status string that is not a
					// PlaylistStatus name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * When the service's playlist differs from this.playlist but is the same list as base, the
	 * service's current track is carried over into base. Its index is used when the item there
	 * matches the service's current item; otherwise base is searched by item, then by uri. For
	 * example, if the service sits at 4 but its current item is found at 7 in base, base moves to
	 * 7. The playback state is copied and base goes to the service, except when the lists are
	 * unrelated.
	 */
	private void syncPlaylistFromService(Playlist base) {
		if (audioService != null && base != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(base)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = base.indexOf(currentItem);
							if (index == -1) {
								index = base.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (base.isValidIndex(index)) {
						base.setCurrentIndex(index);
					}
				}
				base.playbackState = audioService.getState();
			}
			audioService.setPlaylist(base);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. A pending autoplay runs only when the service is stopped, or paused on a
	 * different playlist, and the request is consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio180270));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Uses the stored preference first, then this playlist's mode, then the service's, and finally
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode ret = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

	/**
	 * Repeat comes only from preferences and defaults to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, persists it so
	 * getPlaylistMode finds it later, then shows the message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
			}
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, this playlist's field is set directly, and the
	 * value is persisted for getRepeatMode.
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

	private SharedPreferences getPrefs() {
		// A named preferences file for shuffle and repeat, separate from getPreferences, which
		// holds the list position.
		return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reconciles cache entries with the files on disk in the background. owner must be set before
	 * execute, since every field is read through it. With a bound audio service it also queues
	 * waiting downloads again and corrects playing marks; without one it only checks files.
	 * Cancellation is checked before each item. The result says whether anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio180270 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean networkConnected = NetworkState.isConnected();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						// When the service is on another playlist, an empty item is compared
						// instead of its current track.
						currentItem = AudioItem.empty();
					}
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index += 1) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean exists = false;
									// The file is checked only while storage is mounted. Otherwise exists stays
									// false.
									if (storageMounted && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
											exists = file.exists();
										}
									}
									if (!exists) {
										owner.audioCacheService.setOnDevice(uri, false);
										changed  = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (storageMounted && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
											exists = file.exists();
										}
									}
									if (exists) {
										owner.audioCacheService.setOnDevice(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed  = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued row is queued again only while a network is connected
								// and only for cacheable, non-live items.
								if (networkConnected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !sameTrack) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed  = true;
									}
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to match the service; a stopped service leaves its mark unchanged.
							if (samePlaylist && sameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index += 1) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean exists = false;
									if (storageMounted && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
											exists = file.exists();
										}
									}
									if (!exists) {
										owner.audioCacheService.setOnDevice(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (storageMounted && owner.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
											exists = file.exists();
										}
									}
									if (exists) {
										owner.audioCacheService.setOnDevice(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list as is; otherwise the list is redrawn only when some
			// cache status changed.
			if (!isCancelled()) {
				if (changed) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the info dialog with empty album, artist and year, as used for stream results and
	 * failed lookups.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		showTrackInfo(item, metadata, "", "", "");
	}

	/**
	 * Lookup callbacks may run off the main thread, hence the handler post. metadataTask and
	 * trackInfoItem are cleared first so a rotation does not start the lookup again. A file's tags
	 * give the album, artist and year.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// StreamMetadata.empty() is a sentinel compared by identity and means no
					// metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// The dialog title is the item title, a blank line, then the stream's song
						// title when there is one. The stream section lists online or offline
						// (status not 0 means online), the current and unique listeners, the peak,
						// the maximum and the bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year that are empty or null hide their sections in
					// onPrepareDialog.
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * The same listener serves OK and Cancel, so it must tell them apart by the which argument;
	 * the cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Managed dialogs: onCreateDialog builds each one once, and onPrepareDialog refills it on
	 * every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and clears metadataTask, so a
				// late callback is ignored.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				alertDialogBuilder.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = alertDialogBuilder.create();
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
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Each section is shown only when its text is non-empty, with its heading and
				// divider line hidden along with it; an empty title shows the track_has_no_title
				// string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling before layout would have no height to move through.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// When the uri equals lastBadHtml, no lookup runs and the dialog shows without
			// metadata. Each callback ignores results once metadataTask is null, meaning the
			// lookup was cancelled.
			case DIALOG_GETTING_TRACK_INFO:
				// Chooses the lookup by item kind: live streams fetch stream metadata, assets read
				// tags through a file descriptor, and other items read tags from their uri. Each
				// task is stored in metadataTask before it starts, so its callback can tell
				// whether it is still wanted.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLast(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(final StreamMetadata metadata) {
									if (metadataTask != null) {
										metadataTask = null;

										if (handler != null) {
											handler.post(new Runnable() {
												public void run() {
													showTrackInfo(item, metadata);
												}
											});
										}
									}
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Listener audioStreamMetadataCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(String title, final String album, final String artist, final String year) {
								if (metadataTask != null) {
									metadataTask = null;

									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												// Local and asset lookups show the dialog without
												// stream metadata, with the file's tags.
												showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
											}
										});
									}
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(audioStreamMetadataCallback);
							metadataTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the uri. For
								// example, folder "f" and uri "a.mp3" give "f/a.mp3", while a null
								// or empty folder leaves "a.mp3".
								String assetPath = folder == null || "".equals(folder) ? uri : folder + "/" + uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							LocalInfoTask localTask = new LocalInfoTask(audioStreamMetadataCallback);
							metadataTask = localTask;
							localTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed in a posted step, so
					// the removal runs after this show completes.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	public static final int PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Ids of the two managed dialogs: the progress spinner during a lookup and the track info
	 * view.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws;
	 * setAsSound, the only caller, receives only the three RingtoneManager constants.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}
}
