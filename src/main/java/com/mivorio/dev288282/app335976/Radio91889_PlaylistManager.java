/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a playlist file through a loader. An EXPAND intent builds a fuller playlist from four resource
 * string arrays, and a SAVE intent writes the current playlist to a file. Each step records its
 * progress through setStatus, which updates a volatile field and commits the value to a private
 * SharedPreferences file, so the static readStatus helpers can query progress without a service
 * instance. Results go out as local broadcasts (loaded, not loaded, expanded, saved, error)
 * carrying the filename, playlist id or status name, and the last loaded or expanded playlist
 * lives in a static field that EXPAND and SAVE read. A CANCEL intent, seen in onStartCommand on
 * the main thread, flags the running loader and expander and stops the service.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91889_PlaylistManager extends IntentService {
        /**
         * Mirrors the last value passed to setStatus; volatile because onHandleIntent writes it on
         * the worker thread while onDestroy reads it on the main thread.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Only ever assigned true, by a CANCEL intent, so once set, every later LOAD and EXPAND
         * handled by this instance ends as cancelled.
         */
        private volatile boolean cancelled;
        /**
         * Loader from the most recent load or save, kept so that a CANCEL or onDestroy on the main
         * thread can mark it cancelled while the worker thread is using it.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;

        private LocalBroadcastManager broadcastManager;

        /**
         * Static so it outlives a single service instance, because an IntentService stops once its
         * queue is empty; it is written by a successful LOAD, by EXPAND and by setCurrentPlaylist.
         */
        private static Playlist currentPlaylist = null;

        public Radio91889_PlaylistManager() {
                super("Radio91889_PlaylistManager");
        }

        /**
         * The max age extra is 0, which loadPlaylist treats as no age limit, so the stored
         * playlist is accepted however old its timestamp is; an intent without this extra would
         * get a one-day limit instead.
         */
        static Intent createLoadIntent(Context context, String filename) {
                final Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.LOAD", null, context,
                                Radio91889_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
                return intent;
        }

        /**
         * Returns the loaded playlist, or null when the load was cancelled, failed, was stale or
         * threw; the FRESH, STALE, NOT_FOUND and ERROR_LOADING paths each set the status, while a
         * cancelled or failed load leaves it unchanged.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
                Playlist newPlaylist = null;
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // The clock is read before the load, so the age is measured from
                                // when the request started rather than from when the read
                                // finished.
                                final long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                if (!loader.isCancelled() && !loader.hasFailed()) {
                                        long loadAge = now - loader.timestamp;
                                        // A positive limit makes the playlist stale when it is
                                        // older than the limit or when its timestamp lies in the
                                        // future. For example, with a limit of 86,400,000 ms, a
                                        // timestamp 90,000,000 ms old gives STALE, and with a
                                        // limit of 0 any age is FRESH.
                                        if (maxAgeMillisecs > 0
                                                        && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
                                                setStatus(PlaylistStatus.STALE);
                                        } else {
                                        	newPlaylist = loader.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                AudioService.onPlaylistLoaded(newPlaylist);
                                        }
                                }
                        } catch (FileNotFoundException e) {
                                // FileNotFoundException is caught before IOException because it is
                                // a subclass; a missing file becomes NOT_FOUND without a stack
                                // trace.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return newPlaylist;
        }

        /**
         * Saves through a loader that wraps the playlist, then sets SAVED and broadcasts
         * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all end in
         * ERROR_SAVING plus an error broadcast carrying the filename.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                boolean saved = false;
                if (playlist != null && filename != null && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Stored in the shared loader field, but onDestroy does not cancel it
                        // while the status is SAVING.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader == null)
                                return;
                        try {
                                loader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);
                                broadcastSaved(filename);
                                saved = true;
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                if (!saved) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
        }

        @Override
        public void onCreate() {
                super.onCreate();
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A pending or running loader is marked cancelled only when no save is in
                // progress, so a save can run to completion; a pending or running expander is
                // cancelled in every case.
                if (status != PlaylistStatus.SAVING && loader != null
                                && (loader.isPending() || loader.isRunning()))
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null && (expander.isPending() || expander.isRunning())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        /**
         * Dispatches on the action string; actions other than LOAD, EXPAND and SAVE, including a
         * CANCEL that reaches this queue, do nothing here.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.LOAD".equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent
                                                .getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                                // Without this extra the age limit defaults to one day.
                                final long maxAgeMillisecs = intent
                                                .getLongExtra(
                                                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                DateUtils.DAY_IN_MILLIS);
                                // A missing or empty filename fails at once with ERROR_LOADING
                                // before any loader is created.
                                if (filename == null || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                                // Cancellation is checked after the load returns and overrides its
                                // outcome, so a playlist read before the CANCEL arrived is dropped
                                // without replacing currentPlaylist.
                                if (cancelled
                                                || (loader != null && loader.isCancelled())
                                                || (expander != null && expander.isCancelled())) {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                // Only a non-null playlist becomes currentPlaylist and is
                                // announced by id. Otherwise PLAYLIST_NOT_LOADED carries the
                                // status name, such as STALE or NOT_FOUND, so receivers can tell
                                // why.
                                if (newPlaylist != null) {
                                        if(newPlaylist != null){
                                                final Intent loadedIntent = new Intent();
                                                loadedIntent.setAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                currentPlaylist = newPlaylist;
                                                loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                                        		loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                        		broadcastManager.sendBroadcast(loadedIntent);
                                        }
                                } else {
                        			final Intent notLoadedIntent = new Intent();
                        			notLoadedIntent.setAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        			notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
                        			notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                		        	broadcastManager.sendBroadcast(notLoadedIntent);
                                }                       
                        } else if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.EXPAND".equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                // Expansion starts from the static currentPlaylist, so a LOAD or
                                // setCurrentPlaylist must have run first; with none, it reports
                                // ERROR_EXPANDING with neither filename nor id.
                                final Playlist playlist = currentPlaylist;
                                if (playlist == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                        return;
                                }
                                // The id is taken before expansion so that every error broadcast
                                // below can name the source playlist.
                                String playlistId = playlist.id;
                                // The four ids name string array resources for files, titles,
                                // descriptions and track types, which are passed together to
                                // addTracks.
                                final int filesResId = intent.getIntExtra(
                                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
                                final int titlesResId = intent.getIntExtra(
                                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
                                final int descriptsResId = intent.getIntExtra(
                                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                final int trackTypesResId = intent.getIntExtra(
                                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                final String filename = intent
                                                .getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                                // A save follows only when SAVE_AFTER_EXPANDING is true and the
                                // filename is not empty; a null filename still passes this check
                                // and then ends in ERROR_SAVING inside savePlaylist.
                                final boolean save = "".equals(filename) ? false
                                                : intent.getBooleanExtra(
                                                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                false);
                                final Playlist expanded;
                                if (cancelled) {
                                        expanded = null;
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, playlist.id);
                                        return;
                                } else if (playlist != null) {
                                        final Resources resources = getResources();
                                        if (resources != null) {
                                                // The expander is seeded with the source playlist's
                                                // id and title and copies its link, source,
                                                // description and author before the resource tracks
                                                // are added and build produces the result.
                                                expander = new
                                                                Playlist.PlaylistExpander(
                                                                playlist.id,
                                                                playlist.title);
                                                if (expander != null) {
                                                	expander.link = playlist.link;
                                                	expander.source = playlist.source;
                                                	expander.description = playlist.description;
                                                	expander.author = playlist.author;
                                                	expanded = expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptsResId), resources.getStringArray(trackTypesResId))              
                                                                        .build();
                                                } else {
                                                        expanded = null;
                                                }
                                        } else {
                                                expanded = null;
                                        }
                                } else {
                                        expanded = null;
                                }
                                // An expander cancelled during addTracks or build yields
                                // CANCELLED_EXPANDING even when a playlist was built.
                                if (expander == null || !expander.isCancelled()) {
                                        if (expanded != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService receives the playlist the expansion
                                                // started from; the expanded result replaces
                                                // currentPlaylist just below, before
                                                // PLAYLIST_EXPANDED is sent.
                                                AudioService.onPlaylistExpanded(playlist);
                                                if (expanded != null) {
                                                        final Intent expandedIntent = new Intent();
                                                        expandedIntent.setAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        currentPlaylist = expanded;
                                                        expandedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                                		broadcastManager.sendBroadcast(expandedIntent);
                                                }
                                        		
                                                // The save runs after the expanded broadcast, so
                                                // receivers get PLAYLIST_EXPANDED before
                                                // PLAYLIST_SAVED or the save error.
                                                if (save)
                                                        savePlaylist(expanded, filename);

                                        } else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                } else {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, playlistId);
                                }
                        	} else if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.SAVE".equals(action)) {
                                setStatus(PlaylistStatus.SAVING);
                                // Writes whatever currentPlaylist holds; with none, savePlaylist
                                // reports ERROR_SAVING.
                                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME"));
                        } 
                }
        }

        // Static accessors on service-scope variables

        private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev288282.app335976.Radio91889.PlaylistManager";
        private static final String STATUS_KEY = "STATUS";

        /**
         * Common prefix of every action and broadcast string used here; for example, the LOAD
         * action is this prefix followed by action.LOAD.
         */
        public static String getActionPrefix() {
                return "com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.";
        }

        /**
         * Reads the status last committed by setStatus, so callers see progress even when no
         * service instance exists, and gets UNKNOWN when nothing has been written yet. The stored
         * value persists until a later setStatus overwrites it.
         */
        static PlaylistStatus readStatus(ContextWrapper wrapper) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                final SharedPreferences statusPrefs = wrapper
                                .getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                                                Context.MODE_PRIVATE);
                if (statusPrefs != null && statusPrefs.contains(STATUS_KEY))
                        status = PlaylistStatus.valueOf(statusPrefs.getString(
                                        STATUS_KEY, PlaylistStatus.UNKNOWN
                                                        .name()));
                return status;
        }

        static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
                final PlaylistStatus status = readStatus(wrapper);
                return status == PlaylistStatus.LOADING
                                || status == PlaylistStatus.EXPANDING;
        }

        static boolean isExpanding(ContextWrapper wrapper) {
                final PlaylistStatus status = readStatus(wrapper);
                return status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper wrapper) {
                final PlaylistStatus status = readStatus(wrapper);
                return status == PlaylistStatus.SAVING
                                || status == PlaylistStatus.EXPANDING;
        }

        static Playlist getCurrentPlaylist() {
        	return currentPlaylist;
        }
        
        /**
         * Lets other components install the playlist that EXPAND and SAVE will use without running
         * a LOAD.
         */
        static void setCurrentPlaylist(Playlist playlist) {
        	currentPlaylist = playlist;
        }
        
        /**
         * commit writes synchronously, so the new status is stored before the broadcast that
         * follows, and a receiver calling readStatus sees it.
         */
        private void writeStatus(String key, PlaylistStatus status) {
                SharedPreferences statusPrefs = getSharedPreferences(
                                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
                if (statusPrefs == null)
                        return;
                final SharedPreferences.Editor statusEditor = statusPrefs.edit();
                if (statusEditor == null)
                        return;
                statusEditor.putString(key, status.name());
                statusEditor.commit();
        }

        /**
         * Each change goes to both places: the field feeds the STATUS extras of broadcasts, and
         * the preferences feed the static readers.
         */
        private void setStatus(PlaylistStatus newStatus) {
                status = newStatus;
                writeStatus(STATUS_KEY, newStatus);
        }

        private void broadcastSaved(String filename) {
        	final Intent savedIntent = new Intent();
        	savedIntent.setAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	savedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        	broadcastManager.sendBroadcast(savedIntent);
        }
        
        /**
         * The STATUS extra is taken from the current field, so setStatus must run before this call
         * for receivers to see the error kind; the filename and id extras are added only when
         * non-null.
         */
        private void broadcastError(String filename, String playlistId) {
        	final Intent errorIntent = new Intent();
        	errorIntent.setAction("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.broadcast.ERROR");
        	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
        	if (filename != null)
        		errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        	if (playlistId != null)
        		errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        	broadcastManager.sendBroadcast(errorIntent);
        }
        
        /**
         * Runs on the main thread as each intent arrives, ahead of the worker queue, which is what
         * lets CANCEL reach work that onHandleIntent is still doing; every intent, CANCEL
         * included, is still passed to super and queued.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if ("com.mivorio.dev288282.app335976.Radio91889.PlaylistManager.action.CANCEL".equals(action)) {
                                // Cancel any running load or expansion before stopping
                                cancelled = true;
                                if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
                                stopSelf();
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }
}
