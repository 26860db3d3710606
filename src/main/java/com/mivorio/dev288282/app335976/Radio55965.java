/*
 * Shows a playlist of radio tracks in a RecyclerView and controls playback by sending
 * start-service intents to a bound AudioService. The list comes either straight from resource
 * arrays or from Radio55965_PlaylistManager, which loads, expands and saves it in the background
 * and reports back through broadcasts that PlaylistManagerReceiver turns into a new `playlist`, a
 * service sync and a view refresh. Service broadcasts update the title, time, seek bar and
 * play/pause buttons, but only while the service plays this same list. Context-menu actions set
 * tracks as system sounds after a permission sequence, share text, fetch track info behind dialogs
 * 3 and 2, and drive the audio cache. onStart binds and registers receivers and onStop undoes
 * both, so the two calls must stay paired.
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
 * Implements the adapter's listener interfaces so that row taps and context-menu creation in the
 * list come back to this activity, with the track index as the key.
 */
public class Radio55965 extends MivorioActivity
	implements View.OnClickListener,
	PlaylistAdapter.OnTrackClickListener,
	PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * The trackInfo* strings are the contents of info dialog 2. They are written in showTrackInfo,
	 * read in onPrepareDialog, and carried across recreation through onSaveInstanceState and
	 * onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the moment dialog 3 is requested until
	 * showTrackInfo or a cancel clears it, and it is saved as the "GettingTrackInfo" parcelable.
	 */
	AudioItem trackInfoItem;
	/**
	 * Last stream URL whose metadata came back null or empty. isNewBadUrl compares against it, so
	 * the same failing stream shows empty metadata at once instead of being queried again.
	 */
	volatile String lastBadUrl;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and onCreate uses it to decide the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Stays -1 until onCreate fills it from AppTheme.getThemeId. It is later passed to
	 * AppTheme.getAppName for the fallback share text.
	 */
	int defaultArtRes = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Vertical scroll offset of the info dialog's description. It is captured on save and
	 * reapplied after the dialog is laid out again.
	 */
	int trackInfoScrollY;
	/**
	 * Running info fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of the activity shares one checker for isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Last text given to setTitleText. It is kept even when the title view is missing, so it can
	 * be saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * List shown in the RecyclerView. It is replaced by each loaded or expanded list, and by the
	 * service's own instance when the service plays the same list.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Set before each bindService call and cleared only in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Set when the activity retains a non-configuration instance and reset in onPause.
	 */
	private boolean configChanging;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the track arrays must be expanded by the playlist manager. In that case the list
	 * is loaded and saved through the manager, and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * pendingAutoPlay asks for track 0 to start once both the list and the service are present;
	 * refreshPlaylistView or onServiceConnected consumes it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, with -1 meaning none. It is consumed by
	 * whichever of refreshPlaylistView or onServiceConnected first has both a list and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track kept across the asynchronous
	 * permission dialogs and system screens. -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private int toolbarColor;
	/**
	 * One Toast is reused, so a new message replaces the text of the visible toast rather than
	 * queuing another one.
	 */
	private Toast toast = null;
	private CacheSyncTask cacheTask;
	private TrackInfoCache pendingLoader;

	/**
	 * Cached title view. It is set to null to force updateNowPlayingUi to write the title again,
	 * because that method only sets the title while this field is null.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The refresh action item is kept for showing the progress view. startProgressWhenReady
	 * remembers a progress request made before the menu existed, and needRefreshAction decides
	 * whether the item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Toggled on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible;

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity
	 * and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting colours that applyToolbarColor replaces when a toolbar theme resolves or a swatch
	 * colour arrives.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;

	/**
	 * Feature switches for the context menu. An entry is added, and acted on, only while its
	 * switch is true; the ringtone entry also needs phone service.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Body of dialog 2, inflated once in onCreateDialog. It is read by onPrepareDialog and by
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getAudioPreferences() {
		// Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE as enum names, which
		// getRepeatMode and getPlaybackOrder read back with valueOf.
		return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
	}

	@TargetApi(23)
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings grant, so the default true stands and
		// callers go straight to saveWithPermission.
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//noinspection UnnecessaryLocalVariable
			boolean canWrite = Settings.System.canWrite(this);
			result = canWrite;
		}
		return result;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only a device reporting PHONE_TYPE_NONE counts as having no phone service; a missing
		// TelephonyManager is treated as having one.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while playing and the service plays this list; otherwise the
		// play button shows. The two are never visible together.
		final boolean playingCurrentList = playing && isPlayingThisPlaylist();

		// Play button
		if (playButton == null) {
			// Views are looked up lazily and cached, so this works even before the controls stub
			// has been inflated.
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showRefreshProgress() {
		// Expands the refresh item's action view as a progress indicator. If the menu has not been
		// built yet, the flag makes onCreateOptionsMenu start it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// The menu is not ready yet, start the progress once it is created
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// Clearing the flag as well stops a deferred start from showing progress after the
			// work has ended.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void showToast(String message) {
		// Null or empty messages are ignored, so callers can pass optional text.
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
	 * Applies the mode to the service, to the local list and to preferences, so the next loaded
	 * list (see getRepeatMode) starts in the same mode.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save repeat mode in preferences
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the value is stored before the toast appears.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager service to load the list from the JSON file, passing the maximum age
		// through. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent managerIntent =
			new Intent("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.action.LOAD",
				null, this, Radio55965_PlaylistManager.class);

		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55965_playlist.json");
		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(managerIntent);
	}

	private void refreshPlaylistView() {
		// Without a RecyclerView there is nothing to refresh, and any pending autoplay stays for
		// onServiceConnected.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only swap its list, so the adapter
		// instance and its listeners stay the same.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this, // context
					this, // listener
					this, // context menu listener
					playlist,
					R.layout.audio_list_row_radio55965));
		}
		else {
			final PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the position saved in preferences, for example the one saved before a refresh.
		restoreScrollPosition();

		// Autoplay needs both a list and a bound service. Without them it stays pending and
		// onServiceConnected handles it.
		if (playlist == null || audioService == null) {
			return;
		}

		if(autoPlayTrack >= 0) {
			final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// Autoplay starts only when the service is stopped, or is paused on another list. It
			// does not interrupt playback that is running, or a paused track of this list.
			if(audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			// The requested track is consumed whether or not it was started, so it is never tried
			// twice.
			autoPlayTrack = -1;
		}
		else if(pendingAutoPlay) {
			final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if(audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}

		// Reached only with both a list and a service, so pendingAutoPlay survives earlier calls
		// that returned above.
		pendingAutoPlay = false;
	}

	private void savePlaylist() {
		// The intent carries only the file name; the list itself goes to the manager through the
		// static setCurrentPlaylist just before the service starts.
		Intent managerIntent =
			new Intent("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.action.SAVE",
				null, this, Radio55965_PlaylistManager.class);

		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55965_playlist.json");
		Radio55965_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private void expandPlaylist() {
		// Rebuilds the list from the resource arrays in the manager service. An empty list
		// carrying the current settings is handed over statically, and the array ids travel as
		// extras.
		final Intent managerIntent =
			new Intent("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio55965_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio55965/radio_playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio55965_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55965_track_files);
		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55965_track_titles);
		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55965_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55965_track_types);
		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55965_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch of
		// the receiver does not call savePlaylist.
		managerIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no swatch colour, which leaves the controls background unchanged; the accent
		// value is passed on in either case.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	private void applyToolbarColor(int accentColor) {
		// -1 asks for the theme's own colour: the text colour of the resolved toolbar theme. If no
		// theme resolves, the previous accentColor is kept.
		if (accentColor == -1) // We will use the default theme accent color
		{
			final int currentTheme =
				ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (currentTheme != 0)
			{
				final int newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
				accentColor = newAccentColor;
				this.accentColor = newAccentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}

		// The tint starts as the accent and becomes the theme's secondary colour when a toolbar
		// theme resolves. It is only stored here.
		tintColor = this.accentColor; // Tint color default is accent color, change below if needed

		int currentTheme =
			ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (currentTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), this.accentColor);
		}

		// The play, pause and stop icons and the title and time text all take the accent colour; a
		// view that is missing is skipped.
		ImageView child = (ImageView)findViewById(R.id.play);
		if (child != null) {
			child.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		child = (ImageView)findViewById(R.id.pause);
		if (child != null) {
			child.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}

		titleView = (TextView)findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}

		child = (ImageView)findViewById(R.id.stop);
		if (child != null) {
			child.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its label. Any other value throws
		// IllegalArgumentException; the callers here pass only the three types.
		int nameId = 0;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameId);
	}

	private void setAsSound(int trackIndex, int type) {
		// Checks run in order (storage mounted, list present, valid index, not a live stream,
		// phone service for ringtones), and the first failure shows a long toast and returns.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem currentItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
		if (currentItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (currentItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Create the intent
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", currentItem);
		intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by `which`. Back or a tap outside
		// reaches cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Positive asks for storage permission with the pending sound type as the request code, so
	 * onRequestPermissionsResult can map codes 1–3 back to a sound type. Any other button drops
	 * the pending request.
	 */
	final class ButtonClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(
						Radio55965.this,
						new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						pendingPermissionCode);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
			}
		}
	}

	/**
	 * Positive opens the system write-settings page for this package with request code 50.
	 * onActivityResult checks again there and resumes the pending save.
	 */
	final class ButtonClickListener2 implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
			}
		}
	}

	/**
	 * Cancelling the dialog drops the pending type and track, so a later result has nothing to act
	 * on.
	 */
	final class OnCancelListener2 implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Same reset as OnCancelListener2, used by the storage permission dialog.
	 */
	final class OnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsAndSave(final int type, int trackIndex) {
		// Stored before the dialog because the answer comes back asynchronously through
		// onActivityResult.
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new ButtonClickListener2(),
			new OnCancelListener2());
	}

	private void saveWithPermission(int type, int trackIndex) {
		// Stored first so that the permission result can resume with the same type and track. The
		// state stays set while a request is outstanding.
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown only when the platform says one is due; otherwise the
			// permission is requested directly, with the sound type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new ButtonClickListener(),
					new OnCancelListener());
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, type);
			}
		}
		else {
			// With permission already granted the sound is set now. Types 1, 2 and 3 are ringtone,
			// notification and alarm; other values do nothing except clear the pending state.
			switch (type) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio55965_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void restoreScrollPosition() {
		// Reads the activity's own preferences file, not the shared audio one. With no saved value
		// it scrolls to position 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION, for example with an empty list,
			// is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playback state name and current index are saved alongside the scroll
					// position whenever a list exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Builds the share line. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)", and a remote item then gets " " plus its URI. An untitled item uses its URI
	 * alone, without the remote suffix.
	 */
	private String formatTrackLabel(AudioItem item) {
		String result = "";

		if (item != null) {
			String musicTitle = item.title;

			if ((musicTitle == null || musicTitle.length() == 0)) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					musicTitle = item.uri;
					result = musicTitle;
				}
			}
			else {
				String musicArtist = item.artist;
				String musicAlbum = item.album;
				String musicYear = item.year;

				boolean hasArtist = (musicArtist != null && musicArtist.length() > 0);
				boolean hasAlbum = (musicAlbum != null && musicAlbum.length() > 0);
				boolean hasYear = (musicYear != null && musicYear.length() > 0);

				// Check for extra info
				if (hasArtist || hasAlbum || hasYear) {
					// Start the text with the title, add parentheses
					musicTitle = musicTitle + " (";

					if (hasArtist) {
						// Add the artist
						musicTitle = musicTitle + musicArtist;

						if (hasAlbum) {
							musicTitle = musicTitle + ", " + musicAlbum;
						}

						if (hasYear) {
							musicTitle = musicTitle + ", " + musicYear;
						}
					}
					else if (hasAlbum) {
						musicTitle = musicTitle + musicAlbum;
						if (hasYear) {
							musicTitle = musicTitle + ", " + musicYear;
						}
					}
					else if (hasYear) {
						musicTitle = musicTitle + musicYear;
					}

					musicTitle = musicTitle + ")";
				}

				// Start result with the title
				result = musicTitle;

				// If item is a stream, add the URL too
				if (item.isRemote()) {
					if (result.length() > 0) {
						result = result + " ";
					}

					result = result + item.uri;
				}
			}
		}

		// Even an empty result is wrapped in the listening_to format; the share branch of
		// onContextItemSelected then tests the length of the formatted string.
		return getString(R.string.listening_to, result);
	}

	private boolean isPlayingThisPlaylist() {
		// Compares by isSamePlaylist rather than by identity. It is false when either the service
		// or the list is missing.
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				result = playlist.isSamePlaylist(servicePlaylist);
			}
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		boolean trackAction = false;

		if (id == R.id.play) {
			// Play hands this list to the service first, so the play action applies to it. It
			// starts at the list's current index, or 0 when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

				startService(intent);
				trackAction = true;
			}
		}
		else if (id == R.id.pause) {
			// Pause and stop go to the service whatever list it plays.
			if (audioService != null) {
				final Intent intent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list the service moves to the previous track. Otherwise
			// only the local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				final Intent intent =
					new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				final Intent intent =
					new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing list or a null mode
			// counts as OFF.
			switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}

		// Of the click handlers, only the play button logs a Play event.
		if (trackAction) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio55965");
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// The group id carries the action and the item id carries the track index, which
		// onContextItemSelected decodes. An invalid index gives an empty menu.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 opens track info, 1 to 3 set sounds, and 4 shares. Groups 11 to 19 are also
			// decoded in onContextItemSelected.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio55965");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		int trackIndex = -1;
		// Track entries use the track index as their id, so id -1 cannot name a track and goes to
		// the superclass.
		switch (menuItem.getItemId()) {
			case -1:
				return super.onContextItemSelected(menuItem);
		}

		final int group = menuItem.getGroupId();
		trackIndex = menuItem.getItemId();

		boolean trackAction = false;

		switch (group) {
			case 1: {
				// Each sound group checks its switch again. On API 23 and later without the
				// write-settings grant, the grant is requested first and the save resumes
				// afterwards.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettingsAndSave(1, trackIndex);
					}
				}
			}
			break;
			case 2: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettingsAndSave(2, trackIndex);
					}
				}
			}
			break;
			case 3: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettingsAndSave(3, trackIndex);
					}
				}
			}
			break;
			case 4: {
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							final String musicLabel = formatTrackLabel(item);
							// If the formatted label is empty, the text falls back to listening_to
							// with the app name.
							final String sharedLabel =
								(musicLabel.length() != 0)
									? musicLabel
									: getString(
									R.string.listening_to,
									AppTheme.getAppName(Radio55965.this, defaultArtRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedLabel);
						}
						else {
							Toast.makeText(Radio55965.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Radio55965.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;
			case 6: {
				// Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
				// that item.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
			}
			break;
			case 13: {
				// Group 13 cancels a download, and only through the bound cache service.
				if (playlist != null && audioCacheService != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			}
			break;
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Group 12 downloads without playing, for downloadable items that are not live
					// streams. It uses the bound cache service when present, or else starts
					// AudioCacheService with a DOWNLOAD intent.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri);
						}
						else {
							intent =
								new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			case 11: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Group 11 downloads and then plays. Both PendingIntents get fresh request
						// codes from IdGenerator, so they are not matched to existing
						// PendingIntents that have equal intents.
						final int playRequestCode = IdGenerator.next();
						final Playlist autoPlaylist = playlist;
						final String autoPlayTitle = item.title;

						// Intent that plays the track once it has been downloaded
						final Intent autoPlayIntent =
							new Intent(
								"com.mivorio.dev288282.app335976.audio.action.PLAY", null,
								this, AudioService.class);

						autoPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

						if (autoPlaylist != null) {
							autoPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", autoPlaylist.id);
						}

						autoPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55965_PlaylistManager.getPrefix());

						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", autoPlayTitle);
						}

						// Create an intent to load the playlist
						final Intent loadIntent = Radio55965_PlaylistManager.loadIntent(this, "Radio55965_playlist.json");

						// Embed the loadIntent inside the autoPlayIntent
						autoPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingPlayIntent =
							PendingIntent.getService(
								this, playRequestCode, autoPlayIntent, 0);

						// If no PendingIntent is available, the item is still reported as handled,
						// but nothing is downloaded or logged.
						if (pendingPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, pendingPlayIntent);
						}
						else {
							intent =
								new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(intent);
						}

						trackAction = true;
					}
				}
			}
			break;
			case 14:
			case 15: {
				// Groups 14 and 15 both play the track directly.
				playTrack(trackIndex);
				trackAction = true;
			}
			break;
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Stop (17), pause (16) and group 18 act on the player only when the service
					// plays this same list and the index is the current one.
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case 18: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean notifyAdapter = false;
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Group 18 stops the player directly, not with an intent, and only for the
						// current track of the list the service plays.
						audioService.stopPlayback();

						if (audioCacheService != null) {
							// When the cache service is bound, the entry is reset to NONE for the track's
							// URI in both branches. The list redraws only when something changed.
							audioCacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
						}

						notifyAdapter = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
							notifyAdapter = true;
						}
					}

					if (notifyAdapter) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							// Group 19 deletes the cached copy, through the bound service or
							// through a DELETE intent when it is not bound.
							audioCacheService.delete(item.uri);
						}
						else {
							intent =
								new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
			}
			break;
			case 16: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		if (trackAction) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio55965");
		}

		// Every recognised group returns true, even when its conditions meant nothing happened.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio55965_activity_title);

		// Inflates the playback controls into the stub before the buttons are looked up; a failed
		// inflation hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the id of its own root instead of
			// taking the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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

		// The RecyclerView is assumed to be in the layout, because the next line calls it without
		// a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtRes == -1) {
			defaultArtRes = AppTheme.getThemeId(this);
		}

		boolean haveTrackInfo = false;
		// Restores the track-info dialog state and the refresh flags. A fetch that was in progress
		// counts as track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveTrackInfo = true;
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
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for intent extras
		final Intent intent = this.getIntent();
		// Intent extras are read only on a fresh start, so a recreated activity does not autoplay
		// the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is idle, an expandable list is loaded from file and any other list is
		// built synchronously from resources and shown. If the manager is busy, its broadcast will
		// deliver the list.
		if (!Radio55965_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(
					this, R.array.Radio55965_track_types, R.array.Radio55965_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed when track info was showing or being
				// fetched.
				loadPlaylist((!showingTrackInfo && !haveTrackInfo) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio55965/radio_playlist_11";

				Playlist.PlaylistExpander resourceBuilder =
					builder.addTracks(
						this,
						R.array.Radio55965_track_files,
						R.array.Radio55965_track_titles,
						R.array.Radio55965_track_descriptions,
						R.array.Radio55965_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this, R.array.Radio55965_track_types, R.array.Radio55965_track_files);

				// While the manager is busy, expandability is recomputed only on a fresh start; a
				// restored state already carries it.
				needRefreshAction = playlistExpandable;
			}

			if (Radio55965_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine the current rotation
		final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Applies theme colours now; onToolbarSwatchReady may replace them later.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
			// Cancelling it stops the task and removes the dialog, so the next show builds a fresh
			// one.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			case 2: {
				final LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it each time
				// dialog 2 is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both end the showing state, so a later recreation
								// does not bring the dialog back.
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
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog call, so the fields are refreshed even when the
		// dialog is reused.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream details, description) shows its
				// heading, rule and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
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

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore scroll position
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

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {
				// Live streams get their metadata fetched unless the URL is the last one that
				// failed; in that case empty metadata is shown at once.
				if (infoItem.type.isLiveStream()) {
					if (isNewBadUrl(infoItem.uri)) {
						trackInfoItem = infoItem;

						final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamMetadata metadata) {
								// Both a null result and the empty marker count as failure; the
								// URL is remembered and the info is still shown.
								if (metadata == null || metadata == StreamMetadata.empty()) {
									lastBadUrl = infoItem.uri; // Remember bad url
								}

								showTrackInfo(infoItem, metadata);
							}
						});

						trackInfoTask = streamTask;
						streamTask.execute(infoItem.uri);
					}
					else {
						showTrackInfo(infoItem, StreamMetadata.empty());
					}
					return;
				}

				trackInfoItem = infoItem;

				final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoReady(String title, String album, String artist, String year) {
						// A file has no stream figures to show, only its tags.
						showTrackInfo(infoItem, StreamMetadata.empty(), album, artist, year);
					}
				};

				if (infoItem.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(taskListener);
					trackInfoTask = assetTask;

					try {
						String assetFile = infoItem.uri;

						// Asset paths are joined to the playlist folder. For example, folder
						// "music" and asset "a.mp3" give "music/a.mp3", and an empty or null
						// folder gives "a.mp3".
						String fullPath = playlist != null ? playlist.folder : null;
						if (fullPath == null || "".equals(fullPath)) {
							fullPath = assetFile;
						}
						else {
							fullPath = fullPath + "/" + assetFile;
						}

						assetTask.execute(getAssets().openFd(fullPath));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio55965.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}

				// Any other item is read from its URI by LocalInfoTask.
				final LocalInfoTask localTask = new LocalInfoTask(taskListener);
				trackInfoTask = localTask;
				localTask.execute(infoItem.uri);
			}
			else {
				// With no item to fetch, the dialog is removed right after it appears and an error
				// toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio55965.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Streams carry no file tags, so album, artist and year are empty strings.
		showTrackInfo(item, metadata, "", "", "");
	}

	/**
	 * A file's tags give the album, artist and year.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
		// Cleared first so that cancelling dialog 3 and saving state no longer see a fetch in
		// progress. The UI work is posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						String trackTitle;
						String streamMetadata = "";

						// With real metadata, the song title is added after a blank line; for
						// example, "Jazz FM" and song "Blue" give "Jazz FM", a blank line, then
						// "Blue". Five status lines are built from the metadata's status, listener
						// and bitrate fields.
						if (metadata != null && metadata != StreamMetadata.empty()) {
							final String newLine = System.getProperty("line.separator");

							trackTitle = (metadata.getSongTitle().length() > 0)
								? (item.title + newLine + newLine + metadata.getSongTitle())
								: item.title;

							// A non-zero status selects the online text.
							streamMetadata = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						}
						else {
							trackTitle = item.title;
						}

						trackInfoTitle = trackTitle;
						trackInfoShoutcast = streamMetadata;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoDescription = item.description;
						// A new info set starts at the top of the description.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewBadUrl(item.uri);
					}
				});
		}
	}

	private boolean isNewBadUrl(String from) {
		// A null URL is never new, so an item without one gets empty metadata instead of a fetch.
		if (from != null) {
			return (!from.equals(lastBadUrl));
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		// Make menu XML available
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, the share item is forced into the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				final MenuItem actualItem = shareItem;
				if (actualItem != null) {
					actualItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actualItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists, and a progress request made before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();

		switch (id) {
			case R.id.refresh: {
				// Saving the scroll position first means refreshPlaylistView returns to the same
				// rows after the expansion.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio55965");
				handled = true;
			}
			break;
			// The repeat options count as handled only when a list exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					handled = true;
				}
			}
			break;
			// The shuffle options leave handled false, so the item also reaches
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				applyPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
			case R.id.shuffle_mode_on: {
				applyPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				handled = true;
			}
			break;
			case R.id.share: {
				String sharedText = "";
				// Prefers the service's now-playing text unless it equals the no_track label, and
				// adds the URI for remote items. Otherwise it uses the local current item, and
				// finally listening_to with the app name.
				if (audioService != null && audioService.hasTrack()) {
					String musicTitle = audioService.getNowPlayingText();
					if (musicTitle != null && musicTitle.length() > 0) {
						String titleLabel = getString(R.string.no_track);
						if (!musicTitle.equals(titleLabel)) {
							sharedText = getString(R.string.listening_to, musicTitle);
						}
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						// Include the URL (for Internet radio)
						if (current.isRemote()) {
							if (sharedText.length() > 0) {
								sharedText = sharedText + " ";
							}

							sharedText = sharedText + current.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = formatTrackLabel(playlist.getCurrentItem());
				}

				sharedText = (sharedText.length() != 0) ? sharedText : getString(R.string.listening_to, AppTheme.getAppName(Radio55965.this, defaultArtRes));

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
				handled = true;
			}
			break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react here. Status EXPANDED triggers a new expansion, SAVED a
		// reload with the 24-hour age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio55965_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 returns from the system write-settings screen. With the grant, the stored
			// save resumes and may now ask for storage permission; without it, the pending state
			// is dropped.
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
						saveWithPermission(pendingPermissionCode, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Request codes 1–3 are the sound types set in saveWithPermission and ButtonClickListener.
		// An empty result array means the request was cancelled.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending state is cleared after any result, granted or not.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local cursor moves first, so the row is marked current even when the service is
			// not yet bound.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// The item comes through the adapter; with no adapter or no item at that index nothing is
		// played.
		final AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (trackItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Clearing the cached view forces updateNowPlayingUi to write the new title.
			trackTitleView = null; // Allow it to be refreshed

			// The same play intent is used to bind when not yet bound, and the connection callback
			// then refreshes the UI.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	@Override
	public void onDestroy() {
		// The running info task is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so the list reopens at the same rows.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The description's scroll offset is read live only while dialog 2 shows; otherwise the
		// last known value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null) {
				trackInfoScrollY = trackInfoScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// These keys must match the ones read in onCreate.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the stored play mode from PodcastPreferences.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind player
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so the registrations stay paired.
		if (audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver,
					intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
					playlistManagerReceiver,
					intentFilter);
			}
		}

		// Does nothing until the service has connected; onServiceConnected calls it again.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding, which would
		// write the file anyway.
		if (playlistExpandable && !Radio55965_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// After unbinding, both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void setTimeText(String value) {
		// The time view is looked up lazily and cached; with no view the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTitleText(String value) {
		// statusText is updated even without a view, so the text survives into
		// onSaveInstanceState.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	// Hands a newly loaded playlist to the service, keeping its current track and state when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early when the service plays a different list. When the service's list is
		// another object of the same list, the current track is matched first by the service
		// list's index, then by the item, then by URI.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is kept when its item is the service's current
					// item; otherwise the new list is searched. For example, an item at index 2 of
					// the new list gives 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied whenever the service has a list, even when that
				// list is the same object as `playlist`.
				newPlaylist.playbackState = audioService.getState();
			}

			// The service receives the new list even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// The cache file name is relative to the cache directory. A missing service, or a null or
		// empty name, counts as unavailable.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCacheDirectory(), path).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this list, so another list's
			// events never change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

				// valueOf throws if the extra is missing or names no state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					// Preparing shows the title and the pause button, stops the blink, and resets
					// the seek bar and time.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Playing: {
						updateNowPlayingUi();

						updatePlayButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}
					// A pause makes the time view blink until another state stops the blink.
					case Paused: {
						updatePlayButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					}
					case Stopped: {
						if (seekBar == null) {
							// Stopped is the only branch that looks the seek bar up; elsewhere it
							// is used only if already cached.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// After a stop the title is cleared unless it is already the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;
					}
				}

				// Rows are redrawn after every state change so the current-track marking follows
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a cached seek bar only the time text follows the position.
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
				String musicTitle = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track label. While the service is stopped, non-empty
				// text is replaced by an empty title unless the title is already no_track.
				if (musicTitle == null || musicTitle.length() == 0) {
					musicTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						musicTitle = "";
					}
				}

				setTitleText(musicTitle);
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error without a message changes nothing.
				String errorMsg = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTitleText(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// changeService is decided against the old list before it is replaced: it is true only
			// when a service exists and has no list or plays the same list.
			if ("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changeService = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio55965.this.playlist))) {
					changeService = false;
				}

				// A loaded list always starts with the stored repeat mode and playback order,
				// whatever values it was loaded with.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getPlaybackOrder();

				Playlist newPlaylist = Radio55965_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;

					// Syncs the service's position into the new list, then shows it and saves it
					// back with the applied modes.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (changeService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A paused track of this list resumes blinking after the reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changeService = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio55965.this.playlist))) {
					changeService = false;
				}

				// Follows the same steps as the loaded case, except that the manager has already
				// saved the list and the refresh progress is hidden.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getPlaybackOrder();
				Playlist newPlaylist = Radio55965_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (changeService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status names no PlaylistStatus. Only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void applyPlaybackOrder(Playlist.ShuffleMode order, String toastMessage) {
		// The order is set on the local list and on the service's list, which may be a different
		// object, and is stored so later lists start with it.
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;

		final SharedPreferences prefs = getAudioPreferences();
		// A stored order wins, and valueOf throws if the stored name is no ShuffleMode. Without
		// one, the order comes from the local list, then the service, then SEQUENTIAL.
		final String storedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedOrder != null) {
			order = Playlist.ShuffleMode.valueOf(storedOrder);
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return order;
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getAudioPreferences();
		final String storedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		// A stored name is parsed with valueOf; without one the mode is OFF.
		return (storedRepeat != null) ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's reference. The null checks below cover a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no list, or an empty one, takes this list without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already plays this list, the activity adopts the service's
					// instance, so both share one current index and state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Pending autoplay runs here once the service is ready. Unlike
				// refreshPlaylistView, this path does not check the service state first.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the common cache file is selected and this activity's own cache file is
			// merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio55965_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A disconnect also drops the pending loader.
			pendingLoader = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible; state broadcasts stop
			// it and force the view visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once per second while playing, rescheduling itself on the seek bar or the time
			// view, and stops rescheduling when playback stops. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updateNowPlayingUi() {
		// Acts only while the service plays this list. The title is written only when no view is
		// cached, which playTrack arranges by clearing trackTitleView.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				// Starts the one-second progress updates while playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback, off the main thread. owner
	 * must be set before execute, since doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio55965 owner;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean updated = false;
			final Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.audioCacheService != null) {
				// A file counts as available offline only when isConnected() is true and the
				// cached file exists.
				final boolean connected = NetworkState.isConnected();
				final boolean onWifi = NetworkState.isWifi();

				if (owner.audioService != null) {
					// When another list is playing, items are compared with AudioItem.empty()
					// instead of the service's current item.
					final boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = owner.playlist.size();

					// Cancellation is checked before each item, so a cancelled task stops partway
					// through the list.
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String cacheKey = item.uri;
							final boolean current = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(cacheKey)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
								final boolean availableOffline =
									connected && owner.isCachedFileAvailable(cacheItem.fileName);

								// Cached items lose their cached flag when the file is not
								// available. Other DOWNLOADED items are flagged cached, or
								// reset to NONE when the file is gone.
								if (cacheItem.cached) {
									// A cached entry whose file is not available loses its
									// on-device flag. A DOWNLOADED entry that is not flagged is
									// flagged when its file is available and reset to NONE when it
									// is not.
									if (!availableOffline) {
										owner.audioCacheService.setOnDevice(cacheKey, false);
										updated = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (availableOffline) {
											owner.audioCacheService.setOnDevice(cacheKey, true);
										}
										else {
											owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								// Check download state
								CacheItem.CacheState state = cacheItem.state;

								// QUEUED downloads start only on Wi-Fi, and only for downloadable
								// items that are not live streams.
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.startDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThisList || !current) {
										// Wrong list, stop the item
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current item of this list gets STREAMING, PLAYING or
							// PAUSED to match the player.
							if (playingThisList && current) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run; download and playback states
					// are left alone.
					final int size = owner.playlist.size();

					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String cacheKey = item.uri;
							if (owner.audioCacheService.hasItem(cacheKey)) {
								final CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
								final boolean availableOffline =
									connected && owner.isCachedFileAvailable(cacheItem.fileName);

								if (cacheItem.cached) {
									if (!availableOffline) {
										owner.audioCacheService.setOnDevice(cacheKey, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (availableOffline) {
										owner.audioCacheService.setOnDevice(cacheKey, true);
									}
									else {
										owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() { }

		@Override
		protected void onPostExecute(Boolean updated) {
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
