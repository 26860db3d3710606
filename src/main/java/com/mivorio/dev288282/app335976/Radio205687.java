/*
 * Runs a radio playlist screen: it builds or loads a list of tracks from resource arrays, shows it
 * in a RecyclerView and sends play, pause, stop and track choices to a bound AudioService as
 * intents. onStart binds that service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them again. The receivers push playback state, position and now-playing
 * text into the control strip, and they swap in playlists that Radio205687_PlaylistManager has
 * loaded or expanded. Expandable playlists use the manager's LOAD, EXPAND and SAVE actions with
 * one JSON file name, and the playlist object itself passes through the manager's static
 * current-playlist slot. A per-row context menu opens a track info dialog, sets ringtone,
 * notification or alarm sounds after permission prompts, shares tracks and drives
 * AudioCacheService.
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
 * Listens for its own control buttons and for row clicks and context menus from PlaylistAdapter;
 * refreshList passes this activity to the adapter as both listeners.
 */
public class Radio205687 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstRunFlag = true;
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;
    int appThemeId = -1;
    /**
     * Every receiver of this class is registered on this in-process manager, so they only hear
     * broadcasts sent through LocalBroadcastManager inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    //region Lifecycle event listeners

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The rest of onCreate looks up views with findViewById, so the layout has to be in place
        // once super.onCreate returns.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio205687_activity_title);
        // The control strip is a ViewStub filled with radio_controls. If the stub is gone, for
        // example because it was already inflated, the block is skipped and the lookups below find
        // the inflated views directly.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking an
            // id from the stub, so later lookups of music_controls reach the inflated
            // LinearLayout.
            stub.setInflatedId(ViewStub.NO_ID);
            View child = stub.inflate();
            if (child == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may be missing from the layout, hence the null checks; updatePlayPauseButtons
        // looks play and pause up again if these stay null.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its adapter contents, so adapter changes from
        // refreshList and the receivers do not trigger a full relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);

// Set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appThemeId as not yet read.
        if (appThemeId == -1)
            appThemeId = AppTheme.getThemeId(this);

        // True when the activity was destroyed while a track info lookup was pending; it forces a
        // zero max age on the playlist load below.
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state and the menu flags. The literal keys used here
        // ("TrackInfoTitle", "StatusText" and so on) equal the constants that onSaveInstanceState
        // writes with, so a renamed constant has to be renamed here too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_FOR);
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status text back into the title view; setTrackTitle also stores
                // it in statusText again.
                setTrackTitle(statusText);
            }

            if (savedInstanceState != null) {
                progressWhenReady = savedInstanceState.getBoolean(RADIO_START_PROGRESS_WHEN_ACTION_READY);
            }

            if (savedInstanceState != null) {
                needRefresh = savedInstanceState.getBoolean(RADIO_NEED_REFRESH_ACTION);
            }

            if (savedInstanceState != null) {
                playlistExpandable = savedInstanceState.getBoolean(RADIO_IS_EXPANDABLE);
            }

        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch. A recreated activity starts with
        // autoPlayTrack at -1 and does not repeat the request from the original intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is busy loading or expanding, its broadcast will deliver the playlist,
        // so nothing is started here; otherwise the playlist is either loaded from its JSON file
        // or built at once.
        if (!Radio205687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio205687_track_types, R.array.Radio205687_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 while a track info dialog was open or being fetched, otherwise
                // 86400000 ms (24 × 60 × 60 × 1000, one day). The answer comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
                loadPlaylistIfStale((showingTrackInfo||gettingTrackInfo) ? 0 : 86400000);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // repeat OFF and the shuffle mode from getShuffleMode. The path string matches the
                // one in refreshPlaylist and must stay in step with it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio205687/radio_playlist_31";
                expander = expander.addTracks(this, R.array.Radio205687_track_files, R.array.Radio205687_track_titles, R.array.Radio205687_track_descriptions, R.array.Radio205687_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Shows the new playlist and may start auto-play if the service is already
                // connected; on a first launch audioService is still null, so auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // On a restore playlistExpandable and needRefresh come from the bundle, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio205687_track_types, R.array.Radio205687_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio205687_PlaylistManager.isExpanding(this)) {
                // Expands the refresh item's action view while the manager is expanding; if the
                // menu does not exist yet, progressWhenReady makes onCreateOptionsMenu do it
                // later.
                showRefreshAction();
            }
        }


        // Hardware volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors derive the text colour from the toolbar theme,
        // because no palette swatch is known yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container once the base class signals the delayed
        // ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences on every start so that a change made elsewhere is picked
        // up.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // bindingStarted blocks a second bindService while the first bind is still pending;
        // serviceBound is set only in onServiceConnected. onStop clears both so that the next
        // start binds again.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent bindIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            // The same player type 3 is written to audioService.playerType wherever this class
            // syncs the service.
            bindIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Built as an inner instance so that the receiver reads and writes this activity's
            // fields.
            audioServiceReceiver = com.mivorio.dev288282.app335976.Radio205687.this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = com.mivorio.dev288282.app335976.Radio205687.this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = com.mivorio.dev288282.app335976.Radio205687.this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates the control strip when the service is still connected from before; on a first
        // start audioService is null and updateProgress returns at once.
        updateProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED status triggers a new
        // expansion, SAVED status a reload when the saved file is older than 24 × 60 × 60 × 1000 =
        // 86400000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio205687_PlaylistManager.getStatus(com.mivorio.dev288282.app335976.Radio205687.this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks for retained state and cleared again in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending; onCreate uses its presence to force
        // a fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_FOR, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the open dialog only while it shows. Otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // These three flags let onCreate restore the refresh menu state without asking the manager
        // again.
        outState.putBoolean(RADIO_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(RADIO_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(RADIO_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the player state in the activity's private
        // preferences, where restoreScrollPosition reads the row back.
        saveScrollPosition();

        configRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written to its JSON file on stop unless the manager is already saving or
        // expanding; an EXPAND started by refreshPlaylist asks the manager to save afterwards.
        if (playlistExpandable && !Radio205687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync still running is cancelled so that its onPostExecute does not touch the adapter
        // after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only after a completed bind; bindingStarted is reset so that onStart
        // binds again next time.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // These cached views are dropped and looked up again later: setTrackTitle finds the title
        // view again, and the seek bar is looked up again when a Stopped state arrives.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressWhenReady, so a stopped activity
        // does not keep a pending progress request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so that its listener does not open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }



    //endregion

    private static String getAnalyticsEvent() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio205687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    //region Parent activity handling

    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //endregion




    //region Toolbar
    private int toolbarPrimaryColor = 0xdfffffff;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the
     * control strip.
     */
    private int toolbarSwatchColor;
    /**
     * Derived from the primary colour in applyToolbarColors through the toolbar theme's secondary
     * colour.
     */
    private int toolbarAccentColor = 0xdfffffff;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * swatchColor is -1 when no swatch was found; the strip background is then left as it is, but
     * the text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    private void applyToolbarColors(int primaryTextColor) {
        // -1 asks for the text colour of the toolbar theme. If the theme attribute resolves to 0,
        // toolbarPrimaryColor keeps its previous value.
        if (primaryTextColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarPrimaryColor = primaryTextColor;
            }
        } else {
            toolbarPrimaryColor = primaryTextColor;
        }
        // The accent falls back to the primary colour when no toolbar theme is set.
        toolbarAccentColor = toolbarPrimaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarPrimaryColor);
        }

        // SRC_IN keeps each icon's shape and paints it in the primary colour, so play, pause and
        // stop match the title and time text.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarPrimaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarPrimaryColor);
        }

        imageButton = (ImageView)findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }


    }

    /**
     * Called through the base class to set the audio_main layout, which holds the recycler, the ad
     * container and the music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //endregion

    //region Options menu
    private boolean showShareMenu = true;
    private boolean canShare = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (showShareMenu) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. refreshMenuItem holds it so that
        // showRefreshAction can expand its action view, and a request made before the menu existed
        // is carried out here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulled together with the removal so that showRefreshAction and hideRefreshAction do
            // not touch an item that is no longer in the menu.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // This menu item gives no navigation here; it only shows the no_current_track toast.
        if (itemId == R.id.goto_current_track) {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items act only when a playlist exists; without one nothing changes and the
            // item goes to super.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }
        } else if (itemId == R.id.refresh) {
            handled = true;
            // The scroll row is stored first so that refreshList can restore it when the expanded
            // playlist arrives.
            saveScrollPosition();
            refreshPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio205687");
        } else if (itemId == R.id.share) {
            handled = true;
            String body = "";
            // The share text is built from the service's now-playing caption, plus the uri of a
            // remote item. If the service has no track, it is built from the playlist's current
            // item through buildTrackText.
            if (audioService != null && audioService.hasTrack()) {
                String caption = audioService.getNowPlayingText();
                if (caption != null && caption.length() > 0 && !caption.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, caption);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (body.length() > 0) {
                        body += ' ';
                    }
                    body += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                body = buildTrackText(currentItem);
            }
            // Example: the service has a track whose caption equals no_track and the item is
            // local, so body stays empty and the app name is shared instead.
            if (body.length() == 0) {
                body = getString(R.string.listening_to, AppTheme.getAppName(this, appThemeId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(sendIntent);

        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // An unhandled item, or a shuffle item, falls through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" with empty parts dropped. For example, title "Song",
     * album "Live" and year "1999" give "Song (Live, 1999)". Remote items append a space and the
     * uri. Without a title, only the uri is used. The result always passes through listening_to,
     * also for a null item.
     */
    private String buildTrackText(AudioItem item) {
        // Starts empty, so a null item yields listening_to formatted with an empty string.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The uri of a remote item goes after the bracket, separated by a space, for
                // example "Song (Live) " followed by the stream uri.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += ' ';
                    }
                    trackText += item.uri;
                }
            } else {
                // Without a title the uri alone is used; an empty uri leaves trackText empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }
    //endregion

    //region Options menu helpers
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; it is true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate.
     */
    private static final String GETTING_TRACK_INFO_FOR = "GettingTrackInfo";
    private static final String RADIO_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String RADIO_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String RADIO_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private boolean configRetained;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in progressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The refresh action item might not be in the menu yet
            progressWhenReady = true;
        }

    }

    /**
     * Collapses the action view if the item exists and clears any request that is still pending.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts an expansion with the manager and shows the refresh action view. The result arrives
     * as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both paths call
     * hideRefreshAction.
     */
    private void refreshPlaylist() {
        // Start intent to expand playlist
        Intent refreshIntent = new Intent("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio205687_PlaylistManager.class);
        // The expander gets only the playlist settings and no tracks. The manager receives the
        // four resource array ids in the intent and the built shell through its static
        // current-playlist slot.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio205687/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell passes through the manager's static slot rather than the intent.
        Radio205687_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio205687_track_files);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio205687_track_titles);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205687_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio205687_track_types);
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205687_playlist.json");
        // Asks the manager to write the JSON file after expanding, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        refreshIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);


        showRefreshAction();
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMilliseconds. A refusal
     * comes back as PLAYLIST_NOT_LOADED, and the receiver then expands the playlist instead.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.action.LOAD", null, this, Radio205687_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205687_playlist.json");
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager through its static slot; the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.action.SAVE", null, this, Radio205687_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205687_playlist.json");
        Radio205687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    //endregion

    //region Playlist helpers
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand
     * and by the service's copy when both are the same playlist, and CacheSyncTask reads it from
     * its background thread.
     */
    private Playlist playlist;

    /**
     * Shows the current playlist and then carries out a pending auto-play request. Without a
     * RecyclerView nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as the track-click and
        // context-menu listener; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(com.mivorio.dev288282.app335976.Radio205687.this, this, com.mivorio.dev288282.app335976.Radio205687.this, playlist, R.layout.audio_list_row_radio205687);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by saveScrollPosition, or to row 0 when none was stored.
        restoreScrollPosition();

        // Without a connected service the auto-play request stays set, and onServiceConnected
        // carries it out later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play the requested track unless this playlist is already paused in the service
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track was started, so the request is tried only once.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    // A pending auto-play without a given index starts the first row.
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example with an empty or unlaid list, is stored as row 0.
            int firstFullyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstFullyVisibleItem == RecyclerView.NO_POSITION)
                firstFullyVisibleItem = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save index and player state
                    editor.putInt("listIndex", firstFullyVisibleItem);
                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // index; -1 is stored when the playlist has no current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }

        }
    }

    /**
     * Preference file that holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode and read by getShuffleMode and getRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The order is the stored preference, then the shown playlist's mode, then the service's mode,
     * then SEQUENTIAL. During onCreate both playlist and service are null, so a first run without
     * a stored mode gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Falls back to OFF when nothing is stored; a stored name that matches no RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }
    //endregion

    //region Playback helpers
    private TrackInfoCache trackInfoCache;
    private boolean pendingAutoPlay;
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * -1 means no auto-play request; 0 or more is the row to start once the list and the service
     * are both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical offset of the track info dialog's scroll view, kept across recreation and reset to
     * 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * True when the track types and files allow expansion; it selects the manager-based load, save
     * and refresh paths.
     */
    private boolean playlistExpandable;

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as NO_POSITION from the adapter, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio205687");
    }

    /**
     * Selects and starts a row. The playlist's current index changes even when the adapter has no
     * item for the row or the service is not connected; only then is the service started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, which is not null-checked for recyclerView itself.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Hands this playlist to the service and starts it with the row index. Because it is
        // started and not only bound, the service keeps running after onStop unbinds.
        if (item != null && audioService != null) {
            // Sync the audio service with this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Make sure the service is started
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the title view makes updateProgress write the service's now-playing text
            // into the title again.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind; updateProgress then runs
            // from onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgress();
        }
    }

    //endregion

    //region OnContextItemSelectedListener

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu. The group id names the action and the item id carries the row
        // position, which onContextItemSelected reads back with getItemId.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, while notification and alarm entries only
            // need their flags.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region OnContextItemSelectedListener helpers
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * Context menu group ids, read by onContextItemSelected. The values 1 to 3 also serve as
     * runtime permission request codes, so onRequestPermissionsResult can tell the sound types
     * apart.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_START_CACHE = 11;
    private static final int CONTEXT_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_CACHE_FROM_START = 14;
    private static final int CONTEXT_PLAY_CACHE_FROM_PAUSE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_PROGRESS = 18;
    private static final int CONTEXT_DELETE_CACHE = 19;
    private static final int CONTEXT_INFO = 6;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * requestCode is one of the ringtone groups and position is the list index. Both are parked in
     * pendingRequestCode and pendingPosition until the asynchronous permission result arrives.
     */
    private void setAsRingtoneWithPermission(int requestCode, int position) {
        // Stored before any dialog or request, because the results arrive later in callbacks that
        // carry no position.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(com.mivorio.dev288282.app335976.Radio205687.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(com.mivorio.dev288282.app335976.Radio205687.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the explanation, the positive button requests the permission with
                // pendingRequestCode; the negative button and cancelling clear both pending values
                // so that nothing runs later.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request
                                ActivityCompat.requestPermissions(com.mivorio.dev288282.app335976.Radio205687.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(com.mivorio.dev288282.app335976.Radio205687.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

                // pendingRequestCode will be reset after asynchronous request is complete
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With permission granted the sound is set at once and the pending values are
                // cleared. A request code outside 1 to 3 only clears them.
                case CONTEXT_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }

    }

    /**
     * Opens the system page for the write-settings permission. The answer comes back to
     * onActivityResult as REQUEST_WRITE_SETTINGS, and the pending values carry the row and type
     * across.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings page --> Write system settings
                        Intent writeIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings page opens on its
                        // entry.
                        writeIntent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Do nothing
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * One listener handles both buttons, told apart by which; the cancel listener covers back
     * presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Activity request code for the write-settings page, kept apart from the context group values
     * 1 to 4 and 6.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 in either field means that no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The permission is checked again with canWriteSettings instead of reading resultCode.
        // When granted and a request is pending, the flow continues to the storage permission
        // step; when refused, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The row comes from pendingPosition because the grant result carries none. A denied or empty
     * result, for example after the user dismisses the system prompt, only clears the pending
     * values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed on to super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given in onCreateItemContextMenu; -1 is left to the base
        // class.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        // The lookup itself starts in onPrepareDialog for DLG_WAITDLG, which reads
                        // trackInfoItem.
                        trackInfoItem = trackItem;
                        showDialog(DLG_WAITDLG);
                    }
                }
                break;
            }
            case CONTEXT_RINGTONE: {
                if (canSetRingtone) {
                    // The order is write-settings permission first, then storage permission, then
                    // startSetRingtone; each step resumes through pendingRequestCode and
                    // pendingPosition.
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(CONTEXT_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, menuItemIndex);
                    }
                }
                break;
            }
            case CONTEXT_NOTIFICATION_SOUND: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(CONTEXT_NOTIFICATION_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                break;
            }
            case CONTEXT_ALARM_SOUND: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(CONTEXT_ALARM_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, menuItemIndex);
                    }
                }
                break;
            }
            // Shares the row text from buildTrackText, with the app name as a fallback when the
            // text is empty.
            case CONTEXT_SHARE: {
                if (!canShare) {
                    break;
                }
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        String shareText = buildTrackText(trackItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppTheme.getAppName(com.mivorio.dev288282.app335976.Radio205687.this, appThemeId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }
            case CONTEXT_START_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    // Only downloadable tracks that aren't streams get cached
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so with flags 0 a shared request
                        // code would hand back an earlier intent with its old track index and
                        // title.
                        int requestCode = IdGenerator.next();
                        // The intent restarts AudioService on this row and playlist once the
                        // download finishes; it also carries the manager's action prefix and a
                        // wrapped LOAD intent for the playlist JSON file.
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio205687_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio205687_PlaylistManager.createLoadIntent(this, "Radio205687_playlist.json");
                        // The load intent gets its own IdGenerator value as well, so it does not
                        // match the play PendingIntent built next.
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound the download starts directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true hands the same
                            // PendingIntent over to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio205687");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without auto-play; the same check on downloadable, non-stream
            // tracks applies as for starting the cache.
            case CONTEXT_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling works only while the cache service is bound; no intent fallback exists
            // here.
            case CONTEXT_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Both entries start the row through playTrack.
            case CONTEXT_PLAY_CACHE_FROM_START:
            case CONTEXT_PLAY_CACHE_FROM_PAUSE: {
                playTrack(menuItemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio205687");
                break;
            }
            case CONTEXT_PAUSE: {
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track the playback is stopped first and then the stored
                    // status code is set to 0; for other rows only the status code changes, and
                    // only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatusCode(playlist.getUri(menuItemIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatusCode(playlist.getUri(menuItemIndex), 0);
                        updated = true;
                    }

                    // The list is redrawn only when a status was actually changed.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        // Deletion goes directly to a bound cache service, or as a DELETE intent
                        // when none is bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    //endregion

    //region OnCreateDialogListener
    private static final int DLG_TRACKINFO = 2;
    /**
     * Managed dialog ids: the wait dialog is shown while track info loads and is then replaced by
     * the info dialog.
     */
    private static final int DLG_WAITDLG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_WAITDLG:
                ProgressDialog progressDialog = new ProgressDialog(com.mivorio.dev288282.app335976.Radio205687.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the lookup and forgets the item. removeDialog
                // drops the managed instance so that the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_WAITDLG);
                        }
                    }
                });
                break;

            case DLG_TRACKINFO:
                android.support.v7.app.AlertDialog.Builder builder;

                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder = new android.support.v7.app.AlertDialog.Builder(com.mivorio.dev288282.app335976.Radio205687.this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Filled by onPrepareDialog from the trackInfo strings below.
     */
    View trackInfoView;
    /**
     * The text fields hold the dialog content and survive recreation through the bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be visible; onPrepareDialog fills the view only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info is being fetched, non-null only while a lookup is pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, cancelled by the wait dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against stream uris by isNewHtml and saved and restored with the bundle; volatile
     * so that a value written on one thread is seen on another.
     */
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each section of the info dialog is shown with its heading and divider only when its text
        // is non-empty; otherwise all three views are set to GONE.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View heading;
                    View line;
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Only add artist if present
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only add album if present
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only add year if present
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only add shoutcast if present
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only add description if present
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the description text
                                // has been laid out; scrolling before that would apply the offset
                                // to an unmeasured view.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DLG_WAITDLG:
                // Could be re-created by activity and in that case no track info would be available.
                if (trackInfoItem != null) {
                    // Copied into a final local so that the listeners below keep the item after
                    // trackInfoItem is cleared.
                    final AudioItem audioItem = trackInfoItem;
                    if (audioItem.type.isLiveStream()) {
                        // isNewHtml is true for a non-null uri that differs from lastBadHtml. Only
                        // then is stream metadata fetched; otherwise the dialog opens at once with
                        // empty metadata.
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener onFinish = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                // The listener clears the task and the item, swaps the wait dialog
                                // for the info dialog and falls back to the item's own title when
                                // the read title is empty.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DLG_WAITDLG);
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                // Must be set before showDialog, because onPrepareDialog fills the
                                // view only while showingTrackInfo is true.
                                showingTrackInfo = true;
                                showDialog(DLG_TRACKINFO);
                            }
                        };
                        // Bundled assets are read through an asset descriptor, everything else by uri
                        if (audioItem.isAsset()) {
                            // Held as trackInfoTask so that cancelling the wait dialog can stop
                            // it.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(onFinish);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor afd;
                                String uri = audioItem.uri;
                                // Asset paths are relative to the playlist folder. A null or empty
                                // folder opens the uri as is; otherwise "folder/uri" is opened.
                                // A playlist still loading after a restore counts as no folder.
                                if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                    afd = getAssets().openFd(uri);
                                } else {
                                    afd = getAssets().openFd(playlist.folder + '/' + uri);
                                }
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask localInfoTask = new LocalInfoTask(onFinish);
                            trackInfoTask = localInfoTask;
                            localInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Posted so that the dialog is removed after the current showDialog has
                    // finished preparing it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_WAITDLG);
                        }
                    });
                }
                break;

        }
    }

    /**
     * Example: with lastBadHtml equal to "u1", the uri "u2" gives true, and "u1" or null gives
     * false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Cleared at once on the calling thread; the dialog work runs on the handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_WAITDLG);
                    loadStreamInfo(audioItem, metadata);
                    // A new dialog starts at the top, and showingTrackInfo is set before
                    // showDialog so that onPrepareDialog fills the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACKINFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Turns stream metadata into dialog text: the title gains the song title after a blank line,
     * and five status lines fill the trackInfoShoutcast field. Artist, album and year are cleared,
     * so their sections stay hidden.
     */
    private void loadStreamInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" with song title "Song" gives "Station", two line
            // separators, then "Song"; an empty song title leaves "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // The first line reads online when metadata.status is non-zero and offline when it is
            // 0; then come current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    //endregion

    //region SetRingtoneReceiver
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion

    //region PlayerConnection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack completes. It stores the service, syncs the
        // playlists and carries out any auto-play that waited for the connection.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; audioService stays null if get()
            // returns null, and every later step checks for that.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateProgress();
            // A service already paused on this playlist makes the time text start blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this activity's playlist. When
                // both hold the same playlist, the activity adopts the service's copy so that its
                // current index and state show in the list; a different non-empty playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the audioService playlist hasn't been loaded sync it with this activity's
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Same playlist: adopt the service's copy
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A given row wins over the generic request for row 0; both flags are cleared
                // after playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; onStop unbinds only while
     * it is set.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so that onStart does not bind
     * twice.
     */
    private boolean bindingStarted = false;

    /**
     * Turns service broadcasts into control updates. Broadcasts are ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Skip this notification if this playlist isn't playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and resets seek bar and
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused only switches the buttons and starts blinking the time; the position
                    // stays shown.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // updateProgress restarts the once-per-second progress posts.
                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Looked up again because onStop nulls seekBar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so that their play states follow the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar gets the position only while it is cached; the time text is updated
                // either way.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // If player is already stopped, show blank title instead of "no track" after it stops
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Refreshes title, time and buttons from the service, and only while the service plays this
     * playlist.
     */
    private void updateProgress() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is set only when the view is not cached, as after onStop or playTrack
            // nulled it, so a newer broadcast text is not overwritten.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            // A position of -1 shows "0:00".
            setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
            // While playing, progressUpdater is posted to run in 1000 ms and then reposts itself.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reads the position once a second while the service plays, updates seek bar and time, and
     * reposts itself on whichever view is available. Once playback stops it is not posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        // A -1 position is passed to the seek bar as it is, while the text shows
                        // "0:00".
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * True only with a bound cache service, a non-empty file name and an existing file of that
     * name in the cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Brings cache entries in line with the files on disk and with the player state, then redraws
     * the list if anything changed. It reads the activity's playlist and services through radio
     * from a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio205687 radio;

        public CacheSyncTask(Radio205687 radio) {
            this.radio = radio;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A null playlist or an unbound cache service skips all work and returns false.
            Playlist currentPlaylist = radio.playlist;
            boolean needsRefresh = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Without mounted storage, every downloaded entry counts as missing.
                boolean storageMounted = isExternalStorageMounted();
                // Read once per run; it decides whether queued downloads are started.
                boolean networkConnected = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // With a service present, playing state is also mirrored; the branch without a
                    // service further down only checks files.
                    boolean onCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist plays, the current item is AudioItem.empty(), and each
                    // row is compared with it.
                    AudioItem currentTrackItem = onCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel stops it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean isCurrentTrack = playlistItem.isSameAs(currentTrackItem);

                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            // A downloaded flag is cleared when its file is gone or storage is
                            // not mounted. A DOWNLOADED state without the flag gets the flag if the file
                            // exists, and otherwise returns to NONE.
                            if (cacheItem.cached) {
                                // Example: a downloaded entry whose file was deleted, or any
                                // downloaded entry while storage is unmounted, loses its
                                // downloaded flag.
                                if (!(storageMounted && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                    radio.audioCacheService.setOnDevice(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setOnDevice(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            // Reads the state captured before the changes above, since cacheItem
                            // is not fetched again.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items reach the downloader only while a network is connected
                            // and the track is a downloadable non-stream.
                            if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                // Start downloading queued track
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    radio.audioCacheService.startDownload(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !isCurrentTrack)) {
                                // Marked as playing but not the current track: mark it stopped
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // Mirror the player state on the current track
                        if (onCurrentPlaylist && isCurrentTrack) {
                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while it plays and PAUSED while paused; in any other state the row
                            // is skipped.
                            CacheItem.CacheState cacheState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setStatus(uri, cacheState);
                            needsRefresh = true;
                        }
                    }
                } else {
                    // No service: only the downloaded flag and the DOWNLOADED state are checked
                    // against the files, and rows already consistent are skipped.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;

                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (storageMounted && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                // Was downloaded, but the file is gone: mark as not downloaded
                                radio.audioCacheService.setOnDevice(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setOnDevice(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }
            // True when any entry changed, so onPostExecute redraws.
            return needsRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean needsRefresh = (Boolean)o;
            // Skipped when cancelled or when nothing changed.
            if (!isCancelled() && needsRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region PlaylistManagerReceiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Gives the service the new playlist while keeping the service's current track selected in it.
     * When the service holds no playlist, the new one is handed over without index carry-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // checkState is called before the comparison. If the service holds a playlist that
                // is neither the shown one nor the new one, the service is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist that differs from the shown one gets no index carry-over,
                    // and when it is not the same playlist as the new one the service is left
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is kept when it still points at the service's current item.
                    // Otherwise the item is searched by identity and then by uri; for example, an
                    // item that moved from row 4 to row 6 is found at 6.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the right
                // play state at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results: swaps in loaded or expanded playlists, expands after a failed
     * load and collapses the refresh action after expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only sync the service if it isn't playing another playlist
                boolean syncService = true;
                // syncService is decided against the old playlist, before playlist is replaced;
                // with no service at all nothing is synced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Every loaded or expanded playlist gets the repeat mode from getRepeatMode and the
                // shuffle mode from getShuffleMode.
                Playlist updatedPlaylist = Radio205687_PlaylistManager.getCurrentPlaylist();
                // A null result changes nothing on screen.
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The stored modes are applied first so that the service receives the playlist
                    // with them.
                    syncServicePlaylist(playlist);

                    // Show the new playlist
                    refreshList();

                    // Write out playlist JSON file
                    savePlaylist();

                    // The second setPlaylist hands the service the same playlist object that
                    // syncServicePlaylist handed over.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Time and buttons are refreshed for the new playlist, and the time blinks
                    // when the service is paused on it.
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Fall back to expansion
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only sync the service if it isn't playing another playlist
                boolean syncService = true;
                // Same as the load case, except that no save is started here: the EXPAND intent
                // already asked the manager to save.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio205687_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the new playlist
                    refreshList();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses the refresh action view even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(statusString);
                    // valueOf throws if STATUS does not name a PlaylistStatus constant.
                    switch (loadState) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    //endregion

    //region AudioService
    private AudioService audioService;

    /**
     * Decides whether a ringtone can be offered; a device without a telephony manager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // No TelephonyManager?!
            return true;
        } else {
            // A phone type of PHONE_TYPE_NONE, as on a tablet without a radio, means no telephony.
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    }

    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity.
     */
    private final Handler handler = new Handler();

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android 6.0 (API 23) there is no runtime check for writing system settings, so
        // the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    //endregion

    //region AudioCacheService
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and calls selectCache with the shared file before mergeCache
        // with this screen's file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio205687_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its last value; only the bound flag and trackInfoCache are
            // cleared.
            cacheServiceBound = false;
            // trackInfoCache is dropped together with the connection.
            trackInfoCache = null;
        }
    };
    private boolean cacheServiceBound;
    //endregion

    //region Controls
    private SeekBar seekBar;
    /**
     * The last text put in the title view, kept even when the view is missing and saved with the
     * instance state.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle; nulling it also makes updateProgress write the title
     * again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips timeBlinkOn and the time view's visibility, so a paused track's time blinks.
     * Callers that stop the blinker set the view back to VISIBLE.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * Shows pause and hides play only when playback runs on this playlist; for example, while the
     * service plays another playlist the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playbackRunning) {
        boolean isRunningThisPlaylist = playbackRunning && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isRunningThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isRunningThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is written before the view lookup, so a title set while the view is missing still
     * survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is found lazily, and a missing view leaves the call without effect.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    //endregion

    //region Ringtone helpers
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage is treated as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row and a non-stream track, and for
     * TYPE_RINGTONE also telephony. Each failure shows its own toast.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Example: on a device without telephony an alarm sound is still accepted,
                        // while a ringtone gets unable_to_set_ringtone_on_wifi.
                        Intent intent = new Intent(com.mivorio.dev288282.app335976.Radio205687.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                        // SetRingtoneService reports back through the RINGTONE_SET and ERROR
                        // broadcasts that SetRingtoneReceiver listens to.
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Play button handler
    @Override
    public void onClick(View v) {
        // Handles the strip buttons; without a connected service play, pause and stop do nothing.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Sync the audio service with this playlist
                audioService.setPlaylist(playlist);
                // The play intent carries the playlist's current index, which may be -1 when
                // nothing is selected, or 0 when there is no playlist.
                audioService.playerType = 3;

                // Make sure the service is started
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio205687");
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
            // With the service on this playlist the service steps to the previous track; otherwise
            // only the playlist's index moves and the list redraws, without playback.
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
                    Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next behaves like previous; a manual step uses AdvanceReason.MANUAL.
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
                    Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The mode from getShuffleMode is toggled between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a playlist without a mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
        }
    }
    //endregion

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Sets the mode on the service and the shown playlist, stores it for getRepeatMode and shows
     * the toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Writes the mode straight into both the shown playlist and the service's playlist and stores
     * it. getShuffleMode prefers the stored value over either playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queuing several toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // Created once with empty text; each call sets the new text and shows it again.
        if (toast == null) {
            toast = Toast.makeText(com.mivorio.dev288282.app335976.Radio205687.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }



}
