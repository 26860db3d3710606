/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps the list, the service and saved preferences in step. The playlist either
 * comes straight from resource arrays or is loaded, expanded and saved by the PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns playback broadcasts into updates of the title, time text, seek bar
 * and play and pause buttons, and two Runnables poll the position and blink the time while paused.
 * Context-menu choices carry the playlist position as the item id and the action as the group id.
 * Those choices start track-info dialogs, sharing, downloads and ringtone setting, and ringtone
 * setting first asks for the write-settings and storage permissions. onStart binds the service and
 * registers receivers, and onStop saves, unbinds and unregisters them in the reverse direction.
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
 * The activity is its own click listener for the control buttons, and it receives the row-click
 * and row context-menu callbacks from PlaylistAdapter.
 */
public class Shoutcastradio_1586614623_807abc0621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Builds share text for one item. A missing title falls back to the bare URI. A title with any
     * of artist, album or year gets them in parentheses, joined by commas. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item then has a space and
     * its URI appended. A null item leaves the text empty, but the empty text is still passed
     * through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // With no title the URI alone is used, and the remote-URI suffix below is not added in
            // this branch.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is built only when at least one of the three fields is
                // non-empty. Otherwise the plain title is used with no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = title + " (";

                    // The nesting picks the first present field with no leading comma. Every later
                    // field is added with ", ". Example: only album "B" and year "2001" gives
                    // "Title (B, 2001)".
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }
                    text = fullTitle + ")";
                } else {
                    text = title;
                }
                // Remote items also carry their URI, so the receiver of the share can open the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, so it reaches callers even when
        // the inner text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Scroll offset of the description area in the track-info dialog. It is saved in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private static boolean autoPlayEnabled = true;
    /**
     * These trackInfo fields hold the text of track-info dialog 2. They are filled by
     * showTrackInfo or the TrackInfoTask listener, survive recreation through the saved-state
     * bundle, and are read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the result
     * arrives or the fetch is cancelled. A non-null value is saved as "GettingTrackInfo" so that a
     * recreated activity restores the track-info flow.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info-fetch task. It is cancelled when the progress dialog is cancelled or in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewBadHtml. A live stream whose URI equals it skips the network fetch and
     * gets empty metadata. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list can be expanded by the PlaylistManager. It decides between
     * service-based loading and direct building in onCreate, saving in onStop, and re-syncing in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A pending ringtone request: the type is a context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the code is the playlist position. A value of -1 in either field means no request
     * is pending, and every path that ends the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml, so a null URI counts as
     * not new and skips the stream fetch.
     */
    private boolean isNewBadHtml(String check) {
        return check != null && !check.equals(lastBadHtml);
    }

    /**
     * First step of a ringtone request on devices that need the system write-settings permission.
     * It stores the pending type and position and asks the user. On OK it opens the system screen
     * with request code 50. onActivityResult then re-checks the permission and continues with
     * requestStorageThenSave. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsThenSave(final int type, final int resultCode) {
        pendingPermissionType = type;
        pendingPermissionCode = resultCode;

        String reason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reason, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog attaches this listener to both buttons, so the button that was
                // pressed is read from "which".
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI must name this application package for the settings screen
                        // to open on this app's toggle.
                        Uri uri = Uri.parse("package:com.mivorio.dev288282.app335976");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Second step of a ringtone request: the storage permission. Despite the names, requestCode is
     * the ringtone kind (1, 2 or 3) and resultCode is the playlist position. When the permission
     * is granted the ringtone is set at once. Otherwise the runtime request is made, after a
     * rationale dialog if Android asks for one, and onRequestPermissionsResult finishes the job
     * using the stored position.
     */
    private void requestStorageThenSave(int requestCode, int resultCode) {
        pendingPermissionType = requestCode;
        pendingPermissionCode = resultCode;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Android asks for a rationale after the user has denied the permission once. The
            // explanation is shown first, and the request runs only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String reason = getString(R.string.file_save_permission_request);
                showConfirmDialog(reason, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals requestCode at this point, so the
                                // permission result arrives with the same 1, 2 or 3 that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Shoutcastradio_1586614623_807abc0621.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request kind to a RingtoneManager type. Example: 2 with position 5 sets
            // item 5 as the notification sound. Other kinds do nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(resultCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(resultCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(resultCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission callback will follow on the granted path.
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON playlist. The age limit is passed
     * through to the manager, which reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. The not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long oldFileMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1586614623_807abc0621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1586614623_807abc0621_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", oldFileMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and opens dialog 2. The pending fields are
     * cleared at once, so a state save from now on no longer restores a fetch. The UI work is
     * posted to the activity's handler, so it runs on that handler's thread even when the caller
     * is a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Dismisses the "getting track info" progress dialog before the result dialog
                // opens.
                removeDialog(3);
                String title = "";
                StringBuilder shoutcastText = new StringBuilder();
                String lineSeparator = System.getProperty("line.separator");
                // Compared by reference with the object that StreamMetadata.empty() returns. With
                // no metadata, only the item title is shown and the Shoutcast section stays empty,
                // so onPrepareDialog hides that section.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    title = item.title;
                } else {
                    // A non-empty song title goes under the station title after a blank line.
                    // Example: "Station", blank line, "Artist - Song".
                    if (metadata.getSongTitle().length() > 0) {
                        title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    } else {
                        title = item.title;
                    }
                    // A non-zero status selects the online text, and zero selects offline. The
                    // listener, peak, maximum and bitrate lines follow, one per line.
                    shoutcastText.append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    shoutcastText.append(lineSeparator);
                    shoutcastText.append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners));
                    shoutcastText.append(lineSeparator);
                    shoutcastText.append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners));
                    shoutcastText.append(lineSeparator);
                    shoutcastText.append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners));
                    shoutcastText.append(lineSeparator);
                    shoutcastText.append(getString(R.string.metadata_bitrate,
                            metadata.bitrate));
                }
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcastText.toString();
                // These fields are blanked so that values from an earlier file track do not show.
                // onPrepareDialog hides empty sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag has to be set before showDialog(2), because onPrepareDialog leaves the
                // dialog unfilled while it is false.
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * -1 until onCreate stores AppTheme.getThemeId. The value is passed to AppTheme.getAppName for
     * the fallback share text.
     */
    int themeColor = -1;
    /**
     * Starting colours until applyToolbarColors replaces them from the theme or the palette
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Picks the foreground colour for the control bar and applies it. -1 means the text colour of
     * the toolbar theme is used. Any other value is used as given. If -1 arrives and the theme
     * attribute cannot be resolved, the previous primaryColor stays. secondaryColor is derived
     * from the primary colour, and the views here are tinted only with primaryColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                Context themed = ThemeUtils.getThemedContext(this, resid);
                primaryColor = ThemeUtils.getTextColor(themed);
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor equals primaryColor unless the toolbar theme resolves and supplies a
        // derived shade.
        secondaryColor = primaryColor;
        int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            Context themed = ThemeUtils.getThemedContext(this, resid);
            secondaryColor = ThemeUtils.getSecondaryColor(themed,
                    primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            // SRC_IN replaces the icon's colour while keeping its alpha shape, so the glyph shows
            // fully in the chosen colour.
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Storage checks use this for both setting ringtones and confirming cached files, since both
     * need the external storage mounted.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * -1 for the swatch means no palette colour was found, so the control bar keeps its
     * background. The foreground colours are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout llMusicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControlsContainer != null) {
                llMusicControlsContainer.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(color);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the PlaylistManager's five broadcasts. A loaded or expanded playlist replaces the
     * current one, a playlist that could not be loaded is rebuilt by expansion, and errors stop
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean expanded = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean saved = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean error = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.ERROR".equals(action);
            Playlist loadedPlaylist = null;
            if (playlistLoaded) {
                // autoStart is true when the service is bound and either holds no playlist or
                // holds the same playlist as the current field. Example: service bound with a
                // different playlist gives false, and service bound with no playlist gives true.
                // The comparison uses the old playlist before it is replaced below.
                boolean autoStart = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat and shuffle modes are read first, so the user's choices
                // override whatever the loaded file carried.
                Playlist.RepeatMode loadedMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getPlaylistMode();
                loadedPlaylist = Shoutcastradio_1586614623_807abc0621_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedMode;
                    playlist.shuffleMode = loadedShuffle;
                    // Matches the service's current index to the new object and gives the new
                    // object to the service, so highlighting and playback refer to the same list.
                    anchorPlaylistState(playlist);
                    refreshList();
                    // A freshly loaded list is written back through the manager, and the manager's
                    // static slot now holds this object.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused track in this playlist makes the time text blink, matching the
                    // Paused branch of AudioServiceReceiver.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }

            } else if (notLoaded) {
                // No saved file, or one that could not be used, so the list is rebuilt from
                // resources. The outcome arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if (expanded) {
                // Same takeover as the loaded case, but without savePlaylist, because
                // expandPlaylist asked the manager to save after expanding. The spinner stops in
                // either outcome.
                boolean autoStart = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loadedMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getPlaylistMode();
                loadedPlaylist = Shoutcastradio_1586614623_807abc0621_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedMode;
                    playlist.shuffleMode = loadedShuffle;
                    anchorPlaylistState(playlist);
                    refreshList();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (saved) {
            } else if (error) {
                String name = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name. Only ERROR_EXPANDING
                    // needs handling here, to stop the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(name);
                    switch (state) {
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

    /**
     * Reuses one Toast object, so a new message replaces the text of the one on screen instead of
     * queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (errorToast != null) {
                errorToast.setText(message);
                errorToast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. The null check in onStart keeps them from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private TrackInfoCache cacheHelper;
    private Shoutcastradio_1586614623_807abc0621.CacheSyncTask cacheSyncTask;

    /**
     * Shuffle and repeat modes live in a preference file with a fixed name. List position and
     * playback state go to getPreferences, which is keyed by activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The SAVE intent carries only the file name. The playlist to write is handed to the manager
     * through setLoadedPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1586614623_807abc0621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1586614623_807abc0621_playlist.json");

        Shoutcastradio_1586614623_807abc0621_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist objects, which
     * can be different instances, then saves its enum name for getPlaylistMode. Example: SHUFFLE
     * stores "SHUFFLE" under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist through its field.
     * The enum name is saved under REPEAT_MODE, which getRepeatMode and the playlist receiver read
     * back.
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
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share okListener, which tells them apart by the button constant.
     * cancelListener covers back and touches outside the dialog, so every caller can reset its
     * pending state on all three exits.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Background pass that reconciles cache-service entries with the files on storage and with the
     * live playback state. The activity field must be set before execute, because every step reads
     * through it. The result Boolean says whether any entry changed, and if so onPostExecute
     * refreshes the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1586614623_807abc0621 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns the boxed changed flag, so the unboxing here gets a
            // value. A cancelled task skips the refresh.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to compare, and
            // false means no refresh.
            if (playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            // The storage and network checks are made once per pass, not per item, so every row in
            // a pass is judged against the same conditions.
            boolean storageReady = isExternalStorageMounted();
            boolean online = NetworkState.isConnected();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                // When the service plays another playlist, currentTrack only matters together with
                // samePlaylist in the checks below, and those checks already treat every row as
                // not current.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem itemInfo = activity.playlist.getItem(i);
                    if (itemInfo == null) {
                        continue;
                    }
                    String uri = itemInfo.uri;
                    boolean currentTrack = itemInfo.isSameAs(currentItem);
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem entry = activity.audioCacheService.getItem(uri);
                        // An entry marked as on the device whose file is gone, or whose storage is
                        // unmounted, is flagged as not on the device.
                        if (entry.cached) {
                            boolean exists = storageReady && activity.isCachedFilePresent(entry.fileName);
                            if (!exists) {
                                activity.audioCacheService.setOnDevice(uri, false);
                                changed = true;
                            }
                        } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = storageReady && activity.isCachedFilePresent(entry.fileName);
                            if (exists) {
                                activity.audioCacheService.setOnDevice(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // The state comes from the entry fetched at the top of this iteration.
                        CacheItem.CacheState state = entry.state;
                        // Queued entries are started only while online, and only for downloadable
                        // items that are not live streams.
                        if (online && state == CacheItem.CacheState.QUEUED) {
                            if (itemInfo.isDownloadable()
                                    && !itemInfo.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(itemInfo.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            if (!samePlaylist || !currentTrack) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Only the service's current row in this same playlist goes on to mirror the
                    // live playback state.
                    if (!samePlaylist || !currentTrack) {
                        continue;
                    }
                    // A streaming track is marked STREAMING and a local one PLAYING. A paused
                    // track is marked PAUSED. A stopped service leaves the state as set above.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            } else {
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem itemInfo = activity.playlist.getItem(i);
                    if (itemInfo == null) {
                        continue;
                    }
                    String uri = itemInfo.uri;
                    if (!activity.audioCacheService.hasItem(uri)) {
                        continue;
                    }
                    CacheItem entry = activity.audioCacheService.getItem(uri);
                    if (entry.cached) {
                        boolean exists = storageReady && activity.isCachedFilePresent(entry.fileName);
                        if (!exists) {
                            activity.audioCacheService.setOnDevice(uri, false);
                        } else {
                            continue;
                        }
                    } else {
                        if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = storageReady && activity.isCachedFilePresent(entry.fileName);
                            if (exists) {
                                activity.audioCacheService.setOnDevice(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                    }
                    changed = true;
                }
            }
            return changed;
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. All broadcasts are dropped while the
     * service is playing a different playlist, so another screen's playback never changes this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState constant name, because valueOf throws on a null
                // or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // At the start of a track the pause button shows, the seek bar and time reset
                    // to zero, and any pause blinking stops.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                // Stopping the blink can leave the time view hidden mid-cycle, so
                                // it is made visible again in each branch that stops it.
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title after a stop unless it already shows the no-track text,
                        // so that text is not replaced by an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Pausing shows the play button and starts the time blinking until the next
                    // state change stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change refreshes all rows, so per-row play, pause and stop
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown as text even without a seek bar, through the time view
                // alone.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                        intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, incoming
                // text becomes an empty title unless the title already reads no-track. Example:
                // stopped with title "Song" gives an empty title, not the new text.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist as this screen. Playback broadcasts and controls depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands target to the service while keeping the service's current track selected in it. When
     * the service holds another instance of the same playlist, its current index is copied. If
     * that index is unset or points elsewhere, the current item is looked up in target, first by
     * item and then by URI. Example: the service plays the item at index 4 of its list, which sits
     * at index 2 in target, so target gets 2. A service playing a different playlist causes an
     * early return with nothing handed over.
     */
    private void anchorPlaylistState(Playlist target) {
        if (audioService == null || target == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkState();
            // The equals check is against the field playlist rather than target. In the receiver
            // both refer to the same object when this is called.
            if (!serviceList.equals(playlist)) {
                if (!serviceList.isSamePlaylist(target)) {
                    return;
                }
                int serialized = serviceList.getCurrentIndex();
                if (serialized == -1 || !AudioItem.areSame(serviceList.getItem(serialized), audioService.getCurrentItem())) {
                    // Find the current item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        serialized = target.indexOf(currentItem);
                        if (serialized == -1) {
                            serialized = target.indexOfUri(currentItem.uri);
                        }
                    } else {
                        serialized = -1;
                    }
                }
                // An index of -1, or one outside target, leaves target's own current index
                // unchanged.
                if (target.isValidIndex(serialized)) {
                    target.setCurrentIndex(serialized);
                }
            }
            // Copies the service's playback state into target, which saveListState later writes
            // out.
            target.playbackState = audioService.getState();
        }
        // Reached also when the service had no playlist, which makes target the service's
        // playlist.
        audioService.setPlaylist(target);
        audioService.playerType = 3;
    }

    /**
     * Sets the item at the given playlist position as a ringtone, notification or alarm sound
     * through SetRingtoneService. Each failed check shows its own toast: storage not mounted, no
     * playlist, an invalid position, a live stream, or a ringtone on a device without telephony.
     * The service reports back through the broadcasts handled by SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The playlist folder goes with the item so the service can resolve a
                        // relative URI against it.
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * View references are looked up on first use. onStop nulls trackTitleView and seekBar, so they
     * are looked up again after the activity restarts.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist. Otherwise the play button shows. Example: true while another playlist plays still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playTrack = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText keeps the last title for the saved-state bundle and for the no-track comparisons
     * in the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private String statusText;

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists the start is
     * deferred through startProgressWhenReady, and onCreateOptionsMenu picks it up.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private AudioService audioService;

    /**
     * When the service connects, the screen's playlist and the service's playlist are joined. An
     * empty service gets this playlist. A service holding the same playlist replaces the local
     * object, so index and state are shared and the adapter shows the service's instance. Any
     * autoplay requested by the launch intent then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder exposes the service through serviceRef, and the null checks below cover a
            // reference that returns null.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra. Both autoplay
                // flags are cleared after use so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Plays one row: it sets the local index, gives the playlist to the service, and sends the
     * play action with the index through startService. Nothing happens unless the adapter has an
     * item at that index and the service is bound. If the connection dropped, the intent is also
     * used to bind again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // With trackTitleView null, updateNowPlaying sets the title from the service again
                // instead of keeping the old one.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so the system settings screen is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant was given and a request is
     * pending, it goes on to the storage-permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    requestStorageThenSave(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device
     * without voice calls, where a ringtone cannot be set.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceBinding is true while a
     * bind is requested, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags control which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on ringtone, notification, alarm and share choices.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so results posted by task callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart a spinner
     * that was stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * Refreshes the title, time and buttons from the service, only while it holds this playlist.
     * The title is fetched only when trackTitleView is null, which is the case after start-up,
     * playTrack or onStop. A position of -1 shows "0:00".
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The first progress update runs one second later, and progressRunner then
                        // reschedules itself while playback continues.
                        timeCurrentView.postDelayed(progressRunner, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick toggles the time view between visible and invisible. The tick rate is set by
     * BlinkTimer. It is started for the Paused state and stopped for the other states, and those
     * callers make the view visible afterwards.
     */
    private BlinkTimer blinkRunner =
            new BlinkTimer(new Runnable() {

                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (titleBlinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second while playing. With a seek bar it updates both the
     * bar and the text. Without one it updates only the text, and in that case it relies on
     * timeCurrentView, which updateNowPlaying checks before scheduling. Example: position -1 sets
     * progress -1, which the bar clamps to its minimum, and shows "0:00".
     */
    private Runnable progressRunner = new Runnable() {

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
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection, selects the shared cache file and then merges this screen's own cache file
     * into it, in that order. Disconnection clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1586614623_807abc0621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Paths are relative to the cache service's directory. A null or empty name, or a disconnected
     * service, counts as no file.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative index such as RecyclerView.NO_POSITION is ignored. Otherwise the track plays and
     * a play event is logged.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614623_807abc0621");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks reachability of the parent screen with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen in order: controls, buttons, list, restored state, and then the playlist
     * source. When no PlaylistManager job is running, an expandable playlist is loaded through the
     * service and any other is built from resource arrays at once. While a job is running, only
     * flags and the spinner are set, and the job's broadcast brings the list. Ads, rotation and
     * colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1586614623_807abc0621_activity_title);

        // The stub is replaced by the radio controls layout. With the inflated id set to NO_ID,
        // the inflated view keeps the id from its own layout, which onToolbarSwatchReady looks up
        // as a LinearLayout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            boolean inflated = controlsStub.inflate() != null;
            if (!inflated) {
                controlsStub.setVisibility(View.GONE);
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

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        // Track info needs restoring if its dialog was showing or a fetch was pending when the
        // state was saved.
        boolean restoreTrackInfo;
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is already loading or expanding, no second request is made. Its result
        // broadcast fills the list, and the spinner reflects an expansion in progress.
        boolean loadingOrExpanding = Shoutcastradio_1586614623_807abc0621_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1586614623_807abc0621_track_types, R.array.Shoutcastradio_1586614623_807abc0621_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms, or 24 hours, normally. It is 0 while track info is
                // shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays
                // with no PlaylistManager round trip. The saved shuffle mode is applied and repeat
                // starts at OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1586614623_807abc0621/radio_playlist_61";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Shoutcastradio_1586614623_807abc0621_track_files, R.array.Shoutcastradio_1586614623_807abc0621_track_titles, R.array.Shoutcastradio_1586614623_807abc0621_track_descriptions, R.array.Shoutcastradio_1586614623_807abc0621_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1586614623_807abc0621_track_types, R.array.Shoutcastradio_1586614623_807abc0621_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1586614623_807abc0621_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored, and -1 means no display was available.
            displayRotation = display.getRotation();
        }
        // -1 means the colours come from the toolbar theme until a palette swatch arrives.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground, and
     * resets the retain flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, which is 0 when none is fully visible, along with the
     * playlist's playback state name and current index, in per-activity preferences.
     * restoreScrollPosition reads "listIndex" back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping the
     * playlist afterwards. It then restores scroll and runs any pending autoplay, which needs a
     * bound service. A requested track plays only when the service is stopped, or paused on
     * another playlist. Example: autoPlayTrack 3 while this playlist is paused does not play, but
     * the request is still consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1586614623_807abc0621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a first-track request there is nothing to do, and autoPlayFirst is
                // already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * -1 means no track was requested. Values 0 and up come from the launch intent and are
     * consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * A running fetch is cancelled so its callback does not post dialogs to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    boolean showingTrackInfo;

    /**
     * The saved preference wins. Otherwise the mode comes from the local playlist, then from the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Only the saved preference counts here, with OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private boolean autoPlayFirst;
    private Toast errorToast = null;
    private int swatchColor;
    private View trackInfoView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Each entry uses the playlist position as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the position from the item id and the action from the group id. Ringtone kinds go
     * through the write-settings check first. Groups 11 to 19 cover downloads, cache deletion and
     * playback controls. Pause and stop only build an intent, which is sent after the switch, and
     * only when the row is the current one of the service's playlist. Unknown groups fall through
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        Intent shareIntent = null;
        Intent controlIntent = null;
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // onPrepareDialog for dialog 3 reads pendingTrackItem, so it has to be set
                        // before showDialog.
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String messageText = getNowPlayingText(audioItem);
                            // A fallback with the app name covers an empty share message.
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        // Without the write-settings grant the request goes through the settings
                        // screen first and then reaches the same storage step through
                        // onActivityResult.
                        requestStorageThenSave(2, position);
                    } else {
                        requestWriteSettingsThenSave(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(3, position);
                    } else {
                        requestWriteSettingsThenSave(3, position);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(1, position);
                    } else {
                        requestWriteSettingsThenSave(1, position);
                    }
                }
                break;
            }
            case 11: {
                // Download, then play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching and
                            // replacing an earlier one, since Android compares PendingIntents by
                            // their request code as well as their intent.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1586614623_807abc0621_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent for loading this
                            // playlist's JSON file, along with the manager's action prefix and the
                            // playlist id.
                            Intent loadIntent = Shoutcastradio_1586614623_807abc0621_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1586614623_807abc0621_playlist.json");
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // The cache service downloads the URI and fires the play
                                    // PendingIntent when done. Without a bound cache service the
                                    // same request goes out as a DOWNLOAD intent.
                                    audioCacheService.download(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614623_807abc0621");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download without autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;
            }
            case 14:
            // Groups 14 and 15 both play the row and log a play event.
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614623_807abc0621");
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateQueue = false;
                    // On the current row, playback stops at once and the row's cache state resets
                    // to NONE. Any other row only has its cache state reset. Either change
                    // refreshes the list.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(position),
                                    CacheItem.CacheState.NONE);
                        }
                        updateQueue = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(position),
                                CacheItem.CacheState.NONE);
                        updateQueue = true;
                    }
                    if (updateQueue) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Only the pause and stop cases set controlIntent. It is sent after the switch.
        if (controlIntent != null) {
            startService(controlIntent);
        }

        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Handles toolbar actions. Sharing prefers the service's current track, with the now-playing
     * text wrapped in listening_to and a remote URI appended. Without a service track, the local
     * current item is used, and the app name is used as the last resort. The shuffle items leave
     * handled false, so super also sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.share) {
            String messageText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    messageText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += audioItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    messageText = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            startActivity(shareIntent);
        } else if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586614623_807abc0621");
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                // Repeat choices need a playlist. Without one the item goes to super.
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the options menu and starts the refresh indicator if one is pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced onto the action bar or removed. The refresh item is kept only
        // when needRefreshAction is true, and a spinner deferred by startRefreshAnimation starts
        // now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone kinds stored in pendingPermissionType. A granted
     * result sets the stored position as that sound. The pending pair is cleared whether the
     * request was granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586614623_807abc0621_activity_title);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the playlist from resource arrays in the PlaylistManager service. An empty playlist
     * built from the expander settings is stored in the manager first, and the EXPAND intent then
     * carries the array ids and the file name. SAVE_AFTER_EXPANDING makes the manager write the
     * result, which is why the expanded broadcast does not save again. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1586614623_807abc0621_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1586614623_807abc0621/radio_playlist_61";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1586614623_807abc0621_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586614623_807abc0621_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586614623_807abc0621_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586614623_807abc0621_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586614623_807abc0621_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586614623_807abc0621_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next use the service while it plays this
     * playlist and otherwise only move the local index and refresh the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586614623_807abc0621");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes, based on the saved mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles repeat through OFF, ONE_TRACK and ALL_TRACKS in that order, starting from
                // the playlist's mode or OFF. Example: ONE_TRACK becomes ALL_TRACKS.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dialog 3 is the progress dialog during a fetch. Cancelling it cancels the task and clears
     * the pending item. Dialog 2 is the track-info dialog built around a fresh trackInfoView, and
     * both of its exits clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog b;
        switch (id) {
            case 3: {
                // Progress while fetching track info
                ProgressDialog p = new ProgressDialog(this);
                b = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                b = builder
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                b = super.onCreateDialog(id);
                break;
            }
        }
        return b;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section with empty text has its
     * heading, divider and text hidden. Dialog 3 starts the fetch for pendingTrackItem: stream
     * metadata for live streams, and tag reading for assets and local files. Every result path
     * ends by removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // showingTrackInfo is false when a stale dialog is re-prepared without data, so
                // the views are left as they are.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                String infoText;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the "no title" text instead of a blank heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoText = trackInfoTitle;
                    } else {
                        infoText = getString(R.string.track_has_no_title);
                    }
                    tv.setText(infoText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after layout, when the description
                            // has a height to scroll through.
                            scrollView.post(new Runnable() {

                                @Override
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // With no item the fetch cannot start. A toast is posted and the progress dialog
                // stays until the user cancels it.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(Shoutcastradio_1586614623_807abc0621.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {	// Shoutcast source.
                    // A URI equal to lastBadHtml skips the network request, and the dialog opens
                    // with title only.
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {

                        @Override
                        public void onStreamInfo(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(receiver);
                    pendingTask = streamTask;
                    // The stream task reports through the listener, and showTrackInfo moves the
                    // result onto the handler.
                    streamTask.execute(new String[]{item.uri});
                    break;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {

                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        // The fetch is finished once this callback runs, so the pending fields are
                        // cleared before the UI is updated.
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                                // A file without readable tags gives null for every tag, which
                                // means the fetch failed: a toast is shown and no dialog opens.
                                if (title == null && album == null && artist == null && year == null) {
                                    Toast.makeText(Shoutcastradio_1586614623_807abc0621.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                } else {
                                    {
                                        trackInfoTitle = title;
                                        if (artist != null && artist.length() > 0) {
                                            trackInfoArtist = artist;
                                        } else {
                                            trackInfoArtist = "";
                                        }
                                        if (album != null && album.length() > 0) {
                                            trackInfoAlbum = album;
                                        } else {
                                            trackInfoAlbum = "";
                                        }
                                        if (year != null && year.length() > 0) {
                                            trackInfoYear = year;
                                        } else {
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                    }
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }
                        });
                    }
                };
                // Assets are opened through the AssetManager, and any other URI is read by
                // LocalInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(
                            receiver);
                    pendingTask = assetTask;
                    try {
                        AssetFileDescriptor fd;
                        String name = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed to the asset name. Example: folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            name = audioFolder + "/" + name;
                        }
                        fd = getAssets().openFd(name);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Shoutcastradio_1586614623_807abc0621.this,
                                            getString(R.string.unable_to_decode_video_track, item.uri),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    LocalInfoTask localTask = new LocalInfoTask(
                            receiver);
                    pendingTask = localTask;
                    localTask.execute(new String[]{item.uri});
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * On return to the screen, an expandable playlist is synced again. After an expansion the list
     * is expanded once more. After a save it is reloaded with a 24-hour age limit. Other statuses
     * leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1586614623_807abc0621_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    /**
     * Marks that the activity is being recreated for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while track info is showing. Otherwise the stored offset is not written, and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollTarget = trackInfoView.findViewById(R.id.scrollview);
            if (scrollTarget != null) {
                trackInfoScrollY = scrollTarget.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout llAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, llAdLayout);
    }

    private PlaybackMode playerType = PlaybackMode.STREAM;

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read from preferences on every start.
        playerType = PodcastPreferences.getPlayMode(this);
        // Binds once per start. serviceBinding blocks a second bind until onStop resets it after
        // unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // All three receivers go to the LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once in case the service is already bound.
        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy. The sync task is
     * cancelled, the service is unbound, and the receivers are unregistered. Cached view
     * references are dropped and the spinner is stopped, which also clears any deferred start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1586614623_807abc0621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
}
