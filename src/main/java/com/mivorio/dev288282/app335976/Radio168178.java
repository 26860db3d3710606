/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService through explicit
 * intents for play, pause, stop, previous and next. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio168178_PlaylistManager service; the result comes back as a local broadcast handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time, seek
 * bar and play/pause button updates, but only while the service holds this playlist. Per-track
 * context menus lead to ringtone setting, sharing, track info dialogs and cache downloads. The
 * ringtone paths pass through write-settings and storage permission steps, and pendingRingtoneType
 * and pendingPosition carry the request across them. onStart binds the service and registers the
 * receivers; onStop unbinds, unregisters and asks the manager to save the playlist.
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

import com.mivorio.dev288282.app335976.AudioService.PlaybackState;
import com.mivorio.dev288282.app335976.CacheItem.CacheState;
import com.mivorio.dev288282.app335976.Playlist.AdvanceReason;
import com.mivorio.dev288282.app335976.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app335976.Playlist.PlaylistSource;
import com.mivorio.dev288282.app335976.Playlist.RepeatMode;
import com.mivorio.dev288282.app335976.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles three kinds of input: clicks on the control buttons, row clicks, and per-row context
 * menus, the last two reported by PlaylistAdapter. For each track the activity's playlist field
 * and the service's playlist can be different objects, so most actions first check isSamePlaylist
 * before they act on the service.
 */
public class Radio168178 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
	
	/**
	 * -1 means the theme has not been looked up yet. onCreate resolves it through AppTheme only
	 * while it is still -1, and the share code passes it to AppTheme.getAppName to build the
	 * fallback text.
	 */
	int themeId = -1;
	
	/**
	 * Lowercases "Radio" and appends "_event", which yields "radio_event".
	 */
	private final static String getEventName() { return "Radio".toLowerCase() + "_event"; }
	
// ----------------------------------------------------------------------------
// Analytics and navigation
// ----------------------------------------------------------------------------
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio168178_activity_title); }
	
	/**
	 * Reports a fixed type string. The Analytics.logEvent calls in this class pass the literal
	 * "Radio" themselves.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	
	private static boolean enabled = true;
	
	/**
	 * The list of parent activity class names comes from a string array resource and is not
	 * hard-coded here.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Override if this activity is for detail content (eg. a video or article)
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	/**
	 * A single static checker shared by every instance of this activity. isParentReachable asks it
	 * about this activity with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
// ----------------------------------------------------------------------------
// Lifecycle method overrides
// ----------------------------------------------------------------------------
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Runs on return from the system write-settings screen that requestWriteSettingsPermission
		// opened. If the permission is now granted, the stored request is resumed. Otherwise it is
		// dropped by resetting both pending fields to -1, the "nothing pending" value.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must have been stored, because -1 in either field means there is no
				// request to resume.
				if (pendingRingtoneType != -1 && pendingPosition != -1) {
					// pendingRingtoneType holds one of the REQUEST_WRITE_PERMISSION_SET_* codes.
					// requestSetRingtone uses that code to pick the ringtone type once storage
					// permission is also in place.
					requestSetRingtone(pendingRingtoneType, pendingPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}
		
		// The superclass still receives every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play first hands the activity's playlist to the service, so that the TRACK_INDEX
			// extra refers to this list. With no playlist the index falls back to 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// The intent names the service's own action and class. startService delivers
					// it as a start command, which is not the same as a call on the bound object.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio168178");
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
				// When the service is playing this playlist, the service is asked to step back.
				// Otherwise only the local selection moves and the list is redrawn; no audio
				// starts.
				boolean playingCurrentPlaylist = isCurrentPlaylistPlaying();
				if (playingCurrentPlaylist) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// move the selection
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Works the same way as previous. A manual advance is applied to the local
				// playlist when the service holds a different list.
				boolean playingCurrentPlaylist = isCurrentPlaylistPlaying();
				if (playingCurrentPlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two states. SEQUENTIAL becomes SHUFFLE, and any other
				// value returns to SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					String s = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(ShuffleMode.SHUFFLE, s);
				} else {
					String s = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(ShuffleMode.SEQUENTIAL, s);
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or a null mode counts as OFF. Each tap then cycles OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF, so the first tap on a fresh list
				// repeats the current song.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						final String repeatTrack = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, repeatTrack);
					} break;
					case ONE_TRACK: {
						final String repeatAllTracks = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, repeatAllTracks);
					} break;
					case ALL_TRACKS: {
						final String off = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, off);
					} break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// The item id is the track index, because onCreateItemContextMenu adds every entry with
		// the row index as its id. The group id selects the action.
		final int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			
			// Track info only stores the selected item and opens the progress dialog. The actual
			// metadata fetch starts in onPrepareDialog, which reads trackInfoItem.
			if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
			}
			
			if (!handled) {
				switch (groupId) {
					// If the app may already write system settings, the flow goes straight to
					// requestSetRingtone. Otherwise the user is sent to the settings screen first,
					// and onActivityResult resumes the request. Even when the feature flag is off
					// the item is marked handled, so the superclass never sees it.
					case CONTEXT_MENU_GROUP_RINGTONE: {
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestSetRingtone(REQUEST_WRITE_PERMISSION_SET_RINGTONE, id);
							} else {
								requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_SET_RINGTONE, id);
							}
						}
						handled = true;
					} break;
					case CONTEXT_MENU_GROUP_NOTIFICATION: {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestSetRingtone(REQUEST_WRITE_PERMISSION_SET_NOTIFICATION, id);
							} else {
								requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_SET_NOTIFICATION, id);
							}
						}
						handled = true;
					} break;
					case CONTEXT_MENU_GROUP_ALARM: {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestSetRingtone(REQUEST_WRITE_PERMISSION_SET_ALARM, id);
							} else {
								requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_SET_ALARM, id);
							}
						}
						handled = true;
					} break;
					// The share text is built from the selected item's title and metadata. A
					// missing item or playlist shows a toast, and no share intent is started in
					// that case.
					case CONTEXT_MENU_GROUP_SHARE: {
						if (shareEnabled) {
							Intent shareIntent = null;
							String text = "";
							
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(id);
								if (selectedItem != null) {
									text = getNowPlayingText(selectedItem);
									if (text.length() == 0) {
										String appName = AppTheme.getAppName(this, themeId);
										text = getString(R.string.listening_to, appName);
									}
									shareIntent = new Intent(android.content.Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
									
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
						handled = true;
					} break;
					// Play and stream fall through to the same code, which plays the selected
					// index through playTrack and logs the play.
					case CONTEXT_MENU_GROUP_PLAY:
					case CONTEXT_MENU_GROUP_STREAM: {
						// start the selected track
						playTrack(id);
						
						getEventName();
						getActivityTitleForAnalytics();
						
						Analytics.logEvent("Radio", "Play", "Radio168178");
						
						handled = true;
					} break;
					// Only downloadable items that are not live streams can be downloaded. The
					// code builds a PendingIntent that tells AudioService to play this track once
					// the download finishes. It carries the playlist id, the manager key prefix,
					// an optional title, and a nested PendingIntent that makes the manager reload
					// the saved playlist JSON first.
					case CONTEXT_MENU_GROUP_DOWNLOAD: {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator.
								// This keeps it from matching, and so replacing, an earlier
								// PendingIntent built from an equal intent.
								int reqCode = IdGenerator.next();
								
								Playlist plist = playlist;
								String trackTitle = selectedItem.title;
								
								// autoplay after download completes
								Intent plintent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
								plintent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", id);
								plintent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
								if (plist != null) {
									plintent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", plist.id);
								}
								plintent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio168178_PlaylistManager.getKeyPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									plintent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
								}
								
								Intent loadPlaylistIntent = Radio168178_PlaylistManager.createLoadIntent(this, "Radio168178_playlist.json");
								PendingIntent loadPlaylistPI = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
								plintent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPI);
								
								PendingIntent pi = PendingIntent.getService(this, reqCode, plintent, 0);
								if (pi != null) {
									// A bound cache service is called directly. Without one, the
									// same request is sent as a DOWNLOAD start command, with the
									// URI, the autoplay flag and the autoplay PendingIntent as
									// extras.
									if (audioCacheService != null) {
										audioCacheService.download(selectedItem.uri, false, true, pi);
									} else {
										Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pi);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio168178");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						handled = true;
					} break;
					// Queue uses the same eligibility rules as download but sets no autoplay, so
					// the track is only fetched.
					case CONTEXT_MENU_GROUP_QUEUE: {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						handled = true;
					} break;
					// Only acts when the cache service is bound. The selected item's download is
					// cancelled by its URI.
					case CONTEXT_MENU_GROUP_RESTART: {
						if (playlist != null && audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
						handled = true;
					} break;
					// Pause, stop and remove act only on the row that is the current index of the
					// playlist the service is playing. Choosing them on any other row does nothing
					// but is still marked handled.
					case CONTEXT_MENU_GROUP_PAUSE: {
						if (audioService != null && playlist != null) {
							boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingCurrentPlaylist && playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						handled = true;
					} break;
					case CONTEXT_MENU_GROUP_STOP: {
						if (audioService != null && playlist != null) {
							boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingCurrentPlaylist && playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						handled = true;
					} break;
					// For the current track, playback is stopped first. In both branches the
					// item's cache status code is reset to 0, and the list is redrawn only when
					// one of those branches ran.
					case CONTEXT_MENU_GROUP_REMOVE: {
						if (audioService != null && playlist != null) {
							boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean selected = false;
							if (playingCurrentPlaylist && playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								
								// remove the priority for the item we cleared
								if (audioCacheService != null) {
									String url = playlist.getUri(id);
									audioCacheService.setStatusCode(url, 0);
								}
								selected = true;
								
							} else if (audioCacheService != null) {
								// remove the priority for the item we cleared
								String url = playlist.getUri(id);
								audioCacheService.setStatusCode(url, 0);
								selected = true;
							}
							
							if (selected) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
						handled = true;
					} break;
					// The cached file is deleted through the bound service when it exists, or else
					// through a DELETE start command carrying the item URI.
					case CONTEXT_MENU_GROUP_DELETE: {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								if (audioCacheService != null) {
									audioCacheService.delete(selectedItem.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								}
							}
						}
						handled = true;
					} break;
				}
			}
		}
		
		if (!handled) {
			// none of our custom menu items were selected,
			// let the superclass handle this
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The broadcast manager must be in place before onStart registers the three receivers with
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio168178_activity_title);
		
		// The controls are inflated from a ViewStub with the radio_controls layout. If inflation
		// yields no view, the stub is hidden so it takes no space.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id declared in radio_controls instead of
			// taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Now that the layout is inflated, we can set the click handlers and target Views
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		// A fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		// Those changes happen often here, through notifyDataSetChanged.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) themeId = AppTheme.getThemeId(this);
		boolean gettingTrackInfo = false;
		// Restores the track-info dialog state. A saved trackInfoItem means a metadata fetch was
		// in progress, so gettingTrackInfo is forced true even if the showing flag was false.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) gettingTrackInfo = true;
			infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_POS_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
			
		}
		
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start. A recreated activity, for example
		// after rotation, does not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		
		// While the manager is not loading or expanding, the code decides how to get the list. An
		// expandable list is loaded from saved JSON with a maximum age of 24 h (24*60*60*1000 =
		// 86,400,000 ms), or with 0 when a track info dialog is open or being fetched.
		if (!Radio168178_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio168178_track_types, R.array.Radio168178_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				final long maxAgeMilliseconds = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000; // 24 hrs in milliseconds
				loadPlaylist(maxAgeMilliseconds);
				
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once. It uses the stored shuffle mode and repeat OFF.
				PlaylistExpander playlistBuilder = new PlaylistExpander(this);
				playlistBuilder.path = "Radio168178/" + Radio168178_PRIVATE_PLAYLIST_FILE_NAME;
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio168178_track_files, R.array.Radio168178_track_titles, R.array.Radio168178_track_descriptions, R.array.Radio168178_track_types);
				playlistBuilder.source = PlaylistSource.AUTOMATIC;
				
				ShuffleMode shuffleMode = getShuffleMode();
				playlistBuilder.shuffleMode = shuffleMode;
				playlistBuilder.repeatMode = RepeatMode.OFF;
				playlistBuilder.ownerClassName = this.getClass().getName();
				
				playlist = playlistBuilder.build();
				
				refreshList();
			}
		} else {
			// The manager is busy, so the playlist will arrive later by broadcast. The flags are
			// recomputed only on a fresh start, since otherwise they were restored from the
			// bundle. The refresh spinner is shown while expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio168178_track_types, R.array.Radio168178_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio168178_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		
		// Hardware volume keys then adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		
		// Passing -1 makes applyThemeColor derive the accent colour from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		Context context = this;
		switch (id) {
			// The inflated view is kept in infoView, which onPrepareDialog fills and
			// onSaveInstanceState reads for the scroll position. Both OK and cancel clear
			// showingTrackInfo, so a closed dialog is not brought back after recreation.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(context);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(context).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			} break;
			// Cancelling acts only while a fetch task exists. It cancels the task and removes the
			// dialog, so a later showDialog builds it anew and onPrepareDialog starts a new fetch.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog d = new ProgressDialog(context);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
			} break;
			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// With sharing on, the share item is forced into the toolbar with its icon. Otherwise it
		// is removed from the menu.
		if (showShareAction) {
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
		
		// The refresh item exists only for expandable lists. If showRefreshItem ran before the
		// menu was built, startProgressWhenReady is still set, and the spinner is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the same container used in onCreate.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the running metadata task keeps its callback from posting dialog work to a
		// destroyed activity. The service reference is dropped here, since onStop only unbinds.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses the row index as its item id, which onContextItemSelected reads back.
		// The phone ringtone entry is added only when the device reports phone service.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// check if any action ones need to be added
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			// Saves the scroll position first, so the rebuilt list can restore it after the
			// manager re-expands the playlist from resources.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				handled = true;
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio168178");
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					handled = true;
				}
			} break;
			case R.id.shuffle_mode_on: {
				// set the playlist shuffle mode and save to prefs
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				handled = false;
			} break;
			case R.id.shuffle_mode_off: {
				// set the playlist shuffle mode and save to prefs
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				handled = false;
			} break;
			// Share text prefers the service's now-playing text unless it equals the no_track
			// placeholder, and appends the URI of a remote item. For example, now-playing "A" on a
			// remote item with URI U gives listening_to("A") + " " + U. Without service playback
			// the current playlist item is used, and the app name is the last fallback.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, s);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					text = getNowPlayingText(currentTrack);
				}
				
				if (text.length() == 0) {
					String appName = AppTheme.getAppName(this, themeId);
					text = getString(R.string.listening_to, appName);
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				
				startActivity(shareIntent);
				handled = true;
			} break;


			// The stop item sends the same stop command as the stop button.
			case R.id.stop: {
				// stop audio
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			} break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so restoreListScroll
		// can return to them.
		saveListState();
		this.retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			// Each metadata row is a heading, a divider line and a value. All three are shown only
			// when the value is non-empty, so missing metadata leaves no blank rows. An empty
			// title falls back to track_has_no_title.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && infoView != null) {
					TextView tv = (TextView)infoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}
					
					View headingView = infoView.findViewById(R.id.artist_heading);
					View lineView = infoView.findViewById(R.id.artist_line);
					TextView valueView = (TextView)infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(infoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) valueView.setVisibility(View.GONE);
					}
					
					headingView = infoView.findViewById(R.id.album_heading);
					lineView = infoView.findViewById(R.id.album_line);
					valueView = (TextView)infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(infoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) valueView.setVisibility(View.GONE);
					}
					
					headingView = infoView.findViewById(R.id.year_heading);
					lineView = infoView.findViewById(R.id.year_line);
					valueView = (TextView)infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(infoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) valueView.setVisibility(View.GONE);
					}
					
					headingView = infoView.findViewById(R.id.shoutcast_heading);
					lineView = infoView.findViewById(R.id.shoutcast_line);
					valueView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(infoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) valueView.setVisibility(View.GONE);
					}
					
					headingView = infoView.findViewById(R.id.description_heading);
					lineView = infoView.findViewById(R.id.description_line);
					valueView = (TextView)infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (valueView != null) {
							valueView.setText(infoDescription);
							valueView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out,
								// once the ScrollView knows its content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (valueView != null) valueView.setVisibility(View.GONE);
					}
				}
			} break;
			// Live streams fetch server metadata with StreamInfoTask, unless their URI equals
			// lastBadUrl; then the dialog opens with empty metadata. Other items read tags with
			// AssetInfoTask for bundled assets or LocalInfoTask for files, and the result comes
			// back through the listener into showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						boolean getNewSource = isNewUrl(item.uri);
						if (getNewSource) {
							trackInfoItem = item;
							final AudioItem thisItem = item;
							StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamMetadata metadata) {
									showTrackInfo(thisItem, metadata);
								}
							};
							
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							metadataTask = streamTask;
							streamTask.execute(item.uri);
							
						} else {
							// show the track info with no metadata
							showTrackInfo(item, StreamMetadata.empty());
						}
						
					} else {
						trackInfoItem = item;
						
						final AudioItem thisItem = item;
						LocalInfoTask.Listener listener = new LocalInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(String title, String album, String artist, String year) {
								showTrackInfo(thisItem, StreamMetadata.empty(), title, album, artist, year);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								String path = item.uri;
								// Asset paths are relative to the playlist folder. Folder "music"
								// and URI "a.mp3" open "music/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
								assetTask.execute(assetFileDescriptor);
							} catch (IOException ex) {
								ex.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(thisItem, StreamMetadata.empty());
									}
								});
							}
						} else {
							LocalInfoTask fileTask = new LocalInfoTask(listener);
							metadataTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else {
					// With no item to inspect, for example after a restore without one, the
					// progress dialog is removed through a posted runnable.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			} break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the REQUEST_WRITE_PERMISSION_SET_* values that requestSetRingtone
		// passed. Each one maps to a different RINGTONE_TYPE_* value, for example code 3 to alarm
		// type 4. The pending fields are cleared after any result, granted or not.
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, set the ringtone now
					setRingtone(pendingPosition, RINGTONE_TYPE_PHONE);
				}
			} break;

			case REQUEST_WRITE_PERMISSION_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, set the notification sound now
					setRingtone(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
				}
			} break;

			case REQUEST_WRITE_PERMISSION_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, set the alarm sound now
					setRingtone(pendingPosition, RINGTONE_TYPE_ALARM);
				}
			} break;
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable lists the manager's saved status decides the action. EXPANDED triggers a
		// fresh expansion, SAVED a load with a 24 h maximum age, and any other status nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			
			final PlaylistStatus loadState = Radio168178_PlaylistManager.readStatus(this);
			if (loadState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (loadState == PlaylistStatus.SAVED) {
				final long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 24 hrs in milliseconds
				loadPlaylist(maxAgeMilliseconds);
			}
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
		// Marks that a configuration change is retaining the instance. onPause clears the flag
		// again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// scroll key is written, and onCreate reads its default of 0.
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_POS_Y, infoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
		
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The play mode is read from preferences again on every start.
		this.playMode = PodcastPreferences.getPlayMode(this);
		
		// bindPending stops a second bind request while one is in flight. playTrack also binds and
		// sets the same flag when the service is not yet bound.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so registrations stay paired across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Does nothing visible until the service is bound, because updateNowPlaying needs
		// audioService. onServiceConnected calls it again.
		updateNowPlaying();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved at stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio168178_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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
		// Clearing the cached views makes setTrackTitle, updateNowPlaying and the receivers look
		// them up again.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbar) {
		// A swatch of -1 means none was found. The controls background then keeps its colour, and
		// the toolbar colour is still applied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(swatchColor);
		}
		applyThemeColor(toolbar);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onTrackClick(int index) {
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
		if (index < 0) return;
		
		// start the selected track
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
		
		Analytics.logEvent("Radio", "Play", "Radio168178");
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Maps the three ringtone types (1, 2, 4) to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RINGTONE_TYPE_PHONE: {
				resId = R.string.ringtone;
			} break;
			case RINGTONE_TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			} break;
			case RINGTONE_TYPE_ALARM: {
				resId = R.string.alarm_sound;
			} break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}
	
	/**
	 * Builds "title (artist, album, year)" from the parts that are present. Title T with album B
	 * and year 1999 gives "T (B, 1999)". Artist A and year 1999 give "T (A, 1999)", and year alone
	 * gives "T (1999)". Remote items get " " plus the URI. With no title the URI is used alone,
	 * and with neither the empty string. The result is always wrapped in the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// format is "title (artist, album, year)" with only the parts that exist
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else if (!hasAlbum) {
						if (hasYear) title += year;
					} else {
						title += album;
						if (hasYear) title += ", " + year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				text = title;
			} else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * type is one of the REQUEST_WRITE_PERMISSION_SET_* codes, stored with the position so that
	 * the permission callback can finish the job. Without storage permission, the rationale dialog
	 * or a direct request follows, and the answer arrives in onRequestPermissionsResult with type
	 * as its request code.
	 */
	private void requestSetRingtone(int type, int position) {
		this.pendingRingtoneType = type;
		this.pendingPosition = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Radio168178.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingPosition = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				});
				
			} else {
				
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			
			// write permission is already granted, set the file as requested
			switch (type) {
				case REQUEST_WRITE_PERMISSION_SET_RINGTONE: {
					setRingtone(position, RINGTONE_TYPE_PHONE);
				} break;
				case REQUEST_WRITE_PERMISSION_SET_NOTIFICATION: {
					setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
				} break;
				case REQUEST_WRITE_PERMISSION_SET_ALARM: {
					setRingtone(position, RINGTONE_TYPE_ALARM);
				} break;
				default:
					break;
			}
			
			// reset the pending ringtone request
			pendingRingtoneType = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and phone service when the type is a phone ringtone. Each failure shows its own toast. Only
	 * after all of them is SetRingtoneService started with the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_PHONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager to read the saved playlist JSON no older than maxAgeMilliseconds. The
	 * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers a full
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent plintent = new Intent("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.LOAD", null, this, Radio168178_PlaylistManager.class);
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio168178_playlist.json");
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(plintent);
	}
	
	/**
	 * Passes a null title, so the dialog title falls back to the derived name. The empty album,
	 * artist and year hide their rows.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		showTrackInfo(item, metadata, null, "", "", "");
	}
	
	/**
	 * May be called from a task callback, so only the references are cleared here. All dialog and
	 * field work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String title, final String album, final String artist, final String year) {
		metadataTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Radio168178.DIALOG_GETTING_TRACK_INFO);
					
					String lineSeparator = System.getProperty("line.separator");
					String statusString = "";
					
					String infoName = "";
					
					// A station with a current song shows both, separated by a blank line.
					// "Station" and "Song" give "Station", two line separators, then "Song".
					if (metadata == null || metadata == StreamMetadata.empty()) {
						infoName = item.title;
					} else {
						infoName = metadata.getSongTitle();
						if (infoName.length() > 0) {
							infoName = item.title + lineSeparator + lineSeparator + infoName;
						} else {
							infoName = item.title;
						}
						
						// A non-zero status reads as online. The listener counts and the bitrate
						// become one line each in the status block.
						String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						
						statusString = status + lineSeparator + current + lineSeparator + peak + lineSeparator + max + lineSeparator
								+ bitrate;
					}
					
					infoTitle = title != null && title.length() > 0 ? title : infoName;
					infoShoutcast = statusString;
					infoArtist = artist;
					infoAlbum = album;
					infoYear = year;
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * Updates the activity's playlist and the service's playlist, which may be separate objects.
	 * It then saves the mode name under PLAYLIST_MODE, the key getShuffleMode reads first. commit
	 * writes synchronously.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		// get a reference to the current audio service playlist
		Playlist plist = audioService != null ? audioService.getPlaylist() : null;
		if (plist != null) {
			plist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The repeat mode goes to the service, the local playlist and REPEAT_MODE in preferences.
	 * getRepeatMode reads that key, and the playlist receiver reapplies it after each load.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
	 * tap outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingCurrentPlaylist = playing && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isPlayingCurrentPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingCurrentPlaylist ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false for a null URL or one equal to lastBadUrl. Any other URL counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}
	
	/**
	 * Stores the request, then offers the system write-settings screen. Returning from it lands in
	 * onActivityResult with REQUEST_WRITE_SETTINGS, and declining or cancelling clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		this.pendingRingtoneType = type;
		this.pendingPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app only.
						intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingPosition = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		});
	}
	
	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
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
	
	/**
	 * With -1 the accent is the toolbar theme's text colour. If the theme attribute does not
	 * resolve, accentColor keeps its previous value. The toolbar colour is the theme's secondary
	 * colour for that accent, and the play, pause and stop icons and the title and time text are
	 * tinted with the accent.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		this.toolbarColor = accentColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.accentColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	}
	
	// hands the loaded playlist to the audio service, carrying over the current track and playback state
	private void syncServicePlaylist(Playlist destPlaylist) {
		// Does nothing to the service when its playlist is a different list from destPlaylist.
		// Otherwise it picks the index to carry over: the service list's current index if it
		// points at the item being played, else that item's position in destPlaylist by identity
		// and then by URI. Finally it copies the playback state and hands destPlaylist to the
		// service.
		if (audioService != null && destPlaylist != null) {
			Playlist thisPlaylist = audioService.getPlaylist();
			if (thisPlaylist != null) {
				Playlist.checkState();
				
				if (!thisPlaylist.equals(playlist)) {
					if (!thisPlaylist.isSamePlaylist(destPlaylist)) {
						return;
					}
					
					// copy the index to the new playlist
					int index = thisPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(thisPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem thisItem = audioService.getCurrentItem();
						if (thisItem != null) {
							index = destPlaylist.indexOf(thisItem);
							if (index == -1) {
								index = destPlaylist.indexOfUri(thisItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (destPlaylist.isValidIndex(index)) destPlaylist.setCurrentIndex(index);
				}
				
				destPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(destPlaylist);
			audioService.playerType = 3;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A successful load replaces the activity's playlist with the manager's. The stored
			// repeat and shuffle modes are reapplied, the service and list are synced, the state
			// is saved back, and now-playing is refreshed. A paused player stops the time display
			// blinking.
			if ("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean attachToService = false;
				if (audioService != null) {
					Playlist plist = audioService.getPlaylist();
					// attachToService is decided before the playlist field is replaced below,
					// because after that sameAs would compare the service list against the newly
					// loaded list instead of the one it was given. It stays false while the service
					// is unbound, so the audioService calls guarded by attachToService never run on
					// null.
					attachToService = plist == null || plist.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist savedPlaylist = Radio168178_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					
					savePlaylistState();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlaying();
					
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.stop();
					}
				}
				
			} else if ("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand again from scratch.
				expandPlaylist();
				
			} else if ("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without saving here, because expandPlaylist asked the
				// manager to save after expanding. It also hides the refresh spinner.
				boolean attachToService = false;
				if (audioService != null) {
					Playlist plist = audioService.getPlaylist();
					attachToService = plist == null || plist.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist savedPlaylist = Radio168178_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				
			} else if ("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
				
			} else if ("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The STATUS extra must be a PlaylistStatus name. valueOf throws on any other
					// string.
					PlaylistStatus loadState = PlaylistStatus.valueOf(s);
					switch (loadState) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
						} break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Checks cache records for every playlist item against the files on disk in the background.
	 * When a file is missing the item is no longer on device; a DOWNLOADED record becomes NONE or
	 * on-device. With the service bound it also re-queues queued items, marks stale playing
	 * entries STOPPED and writes the current track's live state. The returned dirty flag decides
	 * whether the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio168178 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean dirty = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean networkConnected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, no row counts as playing, since
					// each item is compared with AudioItem.empty().
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					final int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playing = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.cached) {
									boolean fileExists = false;
									// The file is checked only while storage is mounted. Otherwise fileExists
									// stays false and the file counts as missing.
									if (storageMounted) fileExists = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
									if (!fileExists) {
										activity.audioCacheService.setOnDevice(url, false);
										dirty = true;
									}
								} else if (ci.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (storageMounted) fileExists = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
									if (!fileExists) {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									} else {
										activity.audioCacheService.setOnDevice(url, true);
									}
									dirty = true;
								}
								
								// check queued state for downloads
								CacheState state = ci.state;
								// Queued items go back to the download queue only while a network
								// is connected.
								if (networkConnected && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
									
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!samePlaylist || !playing) {
										activity.audioCacheService.setStatus(url, CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// Only the current track of this playlist goes on to take its live
							// state from the service.
							if (!samePlaylist || !playing) continue;
							
							// the item is the current track, update the state
							AudioCacheService service = activity.audioCacheService;
							CacheState state;
							// Playing gives STREAMING or PLAYING, depending on the service, and
							// paused gives PAUSED. Any other service state leaves the record as it
							// is.
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								state = CacheState.PAUSED;
							} else {
								continue;
							}
							service.setStatus(url, state);
							dirty = true;
						}
					}
				} else {
					// Without a bound service only the file checks run, since no item can be known
					// to be playing.
					final int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.cached) {
									boolean fileExists = false;
									if (storageMounted) fileExists = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
									if (!fileExists) {
										activity.audioCacheService.setOnDevice(url, false);
										dirty = true;
									}
								} else if (ci.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (storageMounted) fileExists = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), ci.fileName).exists();
									if (!fileExists) {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									} else {
										activity.audioCacheService.setOnDevice(url, true);
									}
									dirty = true;
								}
							}
							
						}
					}
				}
			}
			
			return dirty;
		}
		
		@Override
		protected void onPostExecute(Object o) {
			Boolean dirty = (Boolean)o;
			// A cancelled task skips the redraw, and a clean scan does not touch the adapter.
			if (!isCancelled() && dirty) {
				// since we scanned the complete list, update the entire thing again
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback cannot change these controls.
			if (!isCurrentPlaylistPlaying()) return;
			
			if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
				// if we got here, it assumed that
				//  this is the playlist currently being played
				String s = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
				PlaybackState playbackState = PlaybackState.valueOf(s);
				switch (playbackState) {
					// Preparing shows the title, switches to the pause button, starts the blinking
					// time and resets progress to 0:00.
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.start();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						
						setTimeText("0:00");
					} break;
					// Stopped resets progress, shows play and blinks the time. The title is
					// blanked unless it already shows the no_track text.
					case Stopped: {
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.start();
							timeView.setVisibility(View.VISIBLE);
						}
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Playing: {
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.start();
							timeView.setVisibility(View.VISIBLE);
						}
					} break;
					// Paused stops the blink timer, which leaves the time display in its current
					// visibility.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.stop();
					} break;
					default:
						break;
				}
				// update the covers / text
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
				// update progress
				if (seekBar != null) {
					// The position from the SEEK_POSITION extra becomes the seek bar progress, and
					// TimeFormatter turns it into the time text.
					int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update title
				String title = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. When the service is stopped and the label shows
				// something other than no_track, the label is blanked, which matches the Stopped
				// branch above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
				// Service error messages replace the track title. A missing message leaves the
				// title unchanged.
				String s = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}
	
	/**
	 * First gives the manager an empty playlist built with the same path, source, modes and owner,
	 * so its ids exist before expansion. It then passes the four resource array ids and the target
	 * JSON file with save-after-expanding set, and shows the spinner until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent plintent = new Intent("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168178_PlaylistManager.class);
		
		// builds the playlist initially so we can get the Ids
		PlaylistExpander plb = new PlaylistExpander(this);
		plb.path = "Radio168178/" + Radio168178_PRIVATE_PLAYLIST_FILE_NAME;
		plb.source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = getShuffleMode();
		plb.shuffleMode = shuffleMode;
		plb.repeatMode = RepeatMode.OFF;
		plb.ownerClassName = this.getClass().getName();
		Radio168178_PlaylistManager.setCurrentPlaylist(plb.build());
		
		// pass the items we need to expand
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168178_track_files);
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168178_track_titles);
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168178_track_descriptions);
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168178_track_types);
		
		// pass the file to save to
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio168178_playlist.json");
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(plintent);
		
		showRefreshItem();
	}

	/**
	 * The adapter is created once and later only given the new playlist, which keeps the
	 * RecyclerView's adapter instance.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168178);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		
		// autoplay is specified
		if (playlist != null && audioService != null) {
			// A requested autoplay track plays only when the service is stopped, or paused on a
			// different playlist. The request is consumed either way, so it runs once.
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				
			} else {
				// Without a first-track request there is nothing more to do.
				if (!playFirstPending) {
					return;
				}
				
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}
	
	/**
	 * The adapter must already be set, because the item is looked up through it. Without an item
	 * or a service, only the current index changes.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// let the audio service play the selected track in the list
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing titleView lets updateNowPlaying set the title again, since it writes the
			// title only when that view is null.
			titleView = null;
			
			// If the service is not yet bound, it is bound with the same intent, and
			// onServiceConnected refreshes the display. Otherwise the display is refreshed now.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	private void setTrackTitle(String s) {
		// statusText keeps the shown title so that onSaveInstanceState can store it.
		statusText = s;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(s);
	}
	
	private void setTimeText(String s) {
		if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(s);
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Order of lookup: the saved preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. The stored string is expected to be a ShuffleMode name, as setShuffleMode writes
	 * it.
	 */
	private ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			// use the playlists info
			if (this.playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Without a stored value, the repeat mode is OFF.
	 */
	private RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? RepeatMode.valueOf(savedMode) : RepeatMode.OFF;
	}
	
	private void restoreListScroll() {
		// Reads the activity-private preferences that saveListState writes, which are not the
		// shared PREFERENCES_KEY file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListState() {
		if (this.layoutManager != null) {
			// save the current scroll position of the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					
					// save the last playback state
					if (playlist != null) {
						// The playback state and current index are saved with the scroll position
						// in the same commit.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service is bound and its playlist is the same as this one, whether audio
	 * is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 there is no runtime WRITE_SETTINGS check, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private boolean hasPhoneService() {
		// assume we have phone service if we cannot tell
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// PHONE_TYPE_NONE is reported by devices without telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * If the menu item exists, its action view is expanded now. Otherwise startProgressWhenReady
	 * records the request, and onCreateOptionsMenu applies it once the menu is built.
	 */
	private void showRefreshItem() {
		boolean showProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showProgress = false;
		}
		startProgressWhenReady = showProgress;
	}
	
	/**
	 * Also clears any spinner request still pending for the menu.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Acts only when the service is bound and holds this playlist. A position of -1 shows "0:00".
	 * While playing, progressRunnable is scheduled after 1000 ms and then keeps rescheduling
	 * itself.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			// if we got here, it assumed that
			//  this is the playlist currently being played
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeString);
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				String timeString = "0:00";
				setTimeText(timeString);
			}
			
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}
	
	/**
	 * The manager saves whatever its current playlist is, so this playlist is set there before the
	 * SAVE command. The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylistState() {
		Intent plintent = new Intent("com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.SAVE", null, this, Radio168178_PlaylistManager.class);
		plintent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio168178_playlist.json");
		Radio168178_PlaylistManager.setCurrentPlaylist(playlist);
		startService(plintent);
	}
	
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;

	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;
	
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	
	/**
	 * bindPending is true from bindService until the next onStop. serviceBound is true between
	 * connection and disconnection or unbinding.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;
	private AudioService audioService = null;
	/**
	 * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context menu group ids. They must stay distinct, because onContextItemSelected dispatches on
	 * the group while the item id carries the track index.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_QUEUE = 12;
	private static final int CONTEXT_MENU_GROUP_RESTART = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REMOVE = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	
	// for version 23+ methods that require WRITE_SETTINGS
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// for version 23+ permissions that require WRITE_EXTERNAL_STORAGE
	private static final int REQUEST_WRITE_PERMISSION_SET_RINGTONE = 1;
	/**
	 * These codes also serve as the type argument of requestSetRingtone and as values of
	 * pendingRingtoneType.
	 */
	private static final int REQUEST_WRITE_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_SET_ALARM = 3;
	
	// ringtone types passed to the ringtone service
	private static final int RINGTONE_TYPE_PHONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	
	boolean showingTrackInfo = false;
	private boolean retainingInstance = false;
	
	/**
	 * Shared preferences file for the shuffle and repeat modes. It is separate from the
	 * activity-private preferences that hold the list position.
	 */
	private static final String PREFERENCES_KEY = "com.mivorio.dev288282.app335976.AudioActivity";
	
	// for track info dialogs:
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_POS_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Combined with the "Radio168178/" prefix as the path of the playlist that is built or
	 * expanded.
	 */
	private static final String Radio168178_PRIVATE_PLAYLIST_FILE_NAME = "radio_playlist_10";
	
	private MenuItem refreshItem = null;
	/**
	 * needRefreshAction keeps the refresh item in the menu, and startProgressWhenReady records a
	 * spinner request made before the menu existed. playlistExpandable selects the manager-driven
	 * loading path. All three are saved across recreation.
	 */
	private boolean needRefreshAction = false;
	private boolean startProgressWhenReady = false;
	private boolean playlistExpandable = false;
	
	private Playlist playlist = null;
	private Playlist.PlaylistLoader playlistLoader = null;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask = null;
	
	/**
	 * autoPlayTrack is -1 when no track should start. Both it and playFirstPending are consumed
	 * once, by refreshList or onServiceConnected, whichever sees the service first.
	 */
	private boolean playFirstPending = false;
	private int autoPlayTrack = -1;
	
	private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * On connection the service comes from the binder's serviceRef. An empty service playlist is
	 * seeded with this one, without autoplay. A matching service playlist replaces the activity's
	 * so the list shows live state, and any pending autoplay request then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder _binder = (ServiceBinder)binder;
			audioService = (AudioService)_binder.serviceRef.get();
			serviceBound = true;
			
			updateNowPlaying();
			
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// just in case the playlist is playing (audio kept playing when user navigated away)
				boolean paused = audioService.getState() == PlaybackState.Paused;
				if (paused) {
					if (blinkTimer != null) blinkTimer.stop();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist plist = audioService.getPlaylist();
				if (plist == null || plist.size() == 0) {
					// initialize the playlist into the service for later playback
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// update the playlist in the activity to what is actually being played
					if (playlist.isSamePlaylist(plist)) {
						playlist = plist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(plist);
						}
					}
				}
				
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * The shared cache is selected before this screen's cache file is merged into it, so the merge
	 * goes into the selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder _binder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)_binder.serviceRef.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio168178_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Each tick flips the time text between visible and invisible, which makes it blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// toggle the visibility of the time display
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	/**
	 * Updates the seek bar and time once, and reposts itself every 1000 ms while the service is
	 * playing. A position of -1 sets the bar to -1 and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						String timeString = "0:00";
						setTimeText(timeString);
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) timeView.postDelayed(progressRunnable, 1000);
				}
			
			}
		}
	};
	
	private View infoView;
	/**
	 * Track-info dialog contents. showTrackInfo fills them, onPrepareDialog reads them, and they
	 * are saved and restored across recreation.
	 */
	int infoScrollY = 0;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	AudioItem trackInfoItem = null;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	private String statusText = null;
	
	/**
	 * The running metadata fetch, if any. Cancelling the dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask metadataTask = null;
	/**
	 * volatile because background metadata code may read or write it. isNewUrl compares URLs
	 * against it.
	 */
	volatile String lastBadUrl = null;
	/**
	 * Created during construction on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * -1 in either field means no ringtone request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingPosition = -1;
	
	private PlaybackMode playMode = PlaybackMode.STREAM;
	private Toast toast = null;
	
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;
	private int swatchColor;
	
	/**
	 * Feature flags for the context menu. Ringtone, notification and alarm entries are added only
	 * when enabled, and sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
}
