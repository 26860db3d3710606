/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, recording each
 * step's PlaylistStatus in private SharedPreferences and reporting outcomes as local broadcasts.
 * onHandleIntent dispatches on actions built from getActionPrefix: LOAD reads a file through
 * PlaylistLoader with an optional age limit, EXPAND rebuilds currentPlaylist with tracks from four
 * string-array resources, and SAVE writes currentPlaylist to a file. CANCEL is handled in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active loader
 * or expander. EXPAND and SAVE work on the static currentPlaylist, so they need an earlier
 * successful LOAD, EXPAND or setCurrentPlaylist. Static helpers let other components read the
 * persisted status without a reference to the service.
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

import com.mivorio.dev288282.app335976.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio219221_PlaylistManager extends IntentService {
	   /**
	    * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	    * onHandleIntent assigns it on the worker thread.
	    */
	   private volatile PlaylistExpander expander;
	   /**
	    * Reassigned by both loadPlaylist and savePlaylist, so it holds whichever loader ran last.
	    */
	   private volatile PlaylistLoader loader;
	   private LocalBroadcastManager broadcastManager;
	   /**
	    * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
	    * before building.
	    */
	   private volatile boolean cancelled;
	   /**
	    * Static, so it survives the service stopping between intents; written by successful LOAD
	    * and EXPAND and by setCurrentPlaylist.
	    */
	   private static Playlist currentPlaylist;
	   /**
	    * In-memory copy of the last status, used for the STATUS extra in broadcasts and for the
	    * SAVING check in onDestroy.
	    */
	   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	   public Radio219221_PlaylistManager() {
	      super("Radio219221_PlaylistManager");
	   }

	   /**
	    * The field is set before persisting, so a broadcast sent right after this call carries the
	    * same status that getStatus returns.
	    */
	   private void setStatus(PlaylistStatus status) {
	      this.status = status;
	      this.persistStatus("STATUS", status);
	   }

	   /**
	    * commit writes synchronously, so once setStatus returns, getStatus from any component sees
	    * the new value.
	    */
	   private void persistStatus(String statusKey, PlaylistStatus loadState) {
	      // The file name must match the one in getStatus or readers only ever see UNKNOWN.
	      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager", Context.MODE_PRIVATE);
	      if (prefs != null) {
	         SharedPreferences.Editor editor = prefs.edit();
	         if (editor != null) {
	            // Stored as the enum name, which getStatus turns back into a constant with
	            // valueOf.
	            editor.putString(statusKey, loadState.name());
	            editor.commit();
	         }

	      }
	   }

	   /**
	    * Broadcast an error
	    * @param filename the filename involved in the error
	    * @param playlistId the playlist ID involved in the error
	    */
	   private void broadcastError(String filename, String playlistId) {
	      // The current status goes in the STATUS extra so receivers can tell which operation
	      // failed, for example ERROR_SAVING versus CANCELLED_EXPANDING; null filename or
	      // playlistId extras are left out.
	      Intent intent = new Intent();
	      intent.setAction(getActionPrefix() + "broadcast.ERROR");
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
	      if (filename != null) {
	         intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
	      }
	      if (playlistId != null) {
	    	  intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	      }
	      this.broadcastManager.sendBroadcast(intent);
	   }

	   /**
	    * Broadcast the fact that a playlist has been saved.
	    * @param filename the filename of the saved playlist
	    */
	   private void broadcastPlaylistSaved(String filename) {
	      // Sent only after loader.save returned without an IOException.
	      Intent intent = new Intent();
	      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
	      this.broadcastManager.sendBroadcast(intent);
	   }

	   /**
	    * Create an intent that will load an existing playlist, regardless of its age.
	    * @param context the context used to build the intent
	    * @param filename file of the playlist to be loaded.
	    * @return the intent
	    */
	   static Intent createLoadIntent(Context context, String filename) {
	      // A maximum age of 0 turns off the age check in loadPlaylist; a LOAD intent without this
	      // extra gets one day from onHandleIntent instead.
	      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio219221_PlaylistManager.class);
	      intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
	      intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	      return intent;
	   }

	   /**
	    * Return the current playlist
	    */
        static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	   
	   // Reads the last status persisted in the preferences.
	   static PlaylistStatus getStatus(ContextWrapper context) {
	      // UNKNOWN when nothing has been persisted yet. valueOf throws IllegalArgumentException
	      // if the stored name matches no PlaylistStatus constant.
	      PlaylistStatus result = PlaylistStatus.UNKNOWN;
	      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev288282.app335976.Radio219221.PlaylistManager", Context.MODE_PRIVATE);
	      if (prefs != null && prefs.contains("STATUS")) {
	         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	      }

	      return result;
	   }
	   
	   
	   /**
	    * Returns true if a playlist is currently being expanded, otherwise returns false.
	    * @param context a ContextWrapper from which this method can get access to preferences
	    */
	   static boolean isExpanding(ContextWrapper context) {
	      // Reads the persisted status, not the service's live state, so it works from any
	      // component.
	      return getStatus(context) == PlaylistStatus.EXPANDING;
	   }
	   
	   /**
	    * Returns true if the service is currently loading or expanding a playlist.
	    * @param context a ContextWrapper from which this method can get access to preferences
	    */
	   static boolean isLoadingOrExpanding(ContextWrapper context) {
	      PlaylistStatus status = getStatus(context);
	      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	   }
	   /**
	    * Returns true if the service is currently saving or expanding a playlist.
	    * @param context a ContextWrapper from which this method can get access to preferences
	    */
	   static boolean isSavingOrExpanding(ContextWrapper context) {
	      PlaylistStatus status = getStatus(context);
	      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	   }
	   
	   /**
	    * Try to load a playlist.
	    * 
	    * @param filename the name of the file containing the playlist.
	    * @param maxAgeMilliseconds the maximum accepted age of the playlist; 0 or less accepts any age.
	    * @return the loaded playlist, or null if the playlist could not be
	    *         loaded.
	    */
	   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
	      Playlist result = null;
	      // A new loader for each call, kept in the field so onStartCommand and onDestroy can
	      // cancel it mid-load.
	      loader = new PlaylistLoader();
	      if (loader != null) {
	         try {
	            // Taken before load so the time spent loading is not counted in the age.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // If the loader was cancelled or failed without throwing, result stays null and
	            // the status stays LOADING as set by the caller.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	               if (maxAgeMilliseconds > 0L) {
	                  // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
	                  // 90000000, which is too old, so the status becomes STALE and null is
	                  // returned; a timestamp in the future gives a negative age and is STALE too.
	                  long age = now - loader.timestamp;
	                  if (age < 0L || age > maxAgeMilliseconds) {
	                     this.setStatus(PlaylistStatus.STALE);
	                     return null;
	                  }
	               }
	               
	               result = this.loader.getPlaylist(this);
	               // FRESH is set before AudioService is told, so a status read from that callback
	               // already shows the load finished.
	               this.setStatus(PlaylistStatus.FRESH);
	               
	               AudioService.onPlaylistLoaded(result);

	            }
	         } catch (FileNotFoundException e) {
	            // This catch must come before the IOException one, since FileNotFoundException is
	            // a subclass and would otherwise be reported as ERROR_LOADING.
	            this.setStatus(PlaylistStatus.NOT_FOUND);
	         } catch (IOException e) {
	        	 e.printStackTrace();
	            this.setStatus(PlaylistStatus.ERROR_LOADING);
	         }
	      }

	      return result;
	   }

	   @Override
	   public void onCreate() {
	      super.onCreate();
	      // Must be set before any intent is handled, because every broadcast helper uses it.
	      this.broadcastManager = LocalBroadcastManager.getInstance(this);
	   }

	   @Override
	   public void onDestroy() {
	      // Skipped while SAVING, because loader then holds the saving loader created by
	      // savePlaylist.
	      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
	         this.loader.state = LoaderState.CANCELLED;
	      }

	      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
	         this.expander.cancel();
	      }

	      super.onDestroy();
	   }

	   @Override
	   protected void onHandleIntent(Intent intent) {
	      if (intent != null) {
	         String action = intent.getAction();
	         if ((getActionPrefix() + "action.LOAD").equals(action)) {
	            // Set before reading extras so observers see LOADING for the whole load, including
	            // the validation failure below.
	            this.setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
	            // Defaults to one day when the extra is absent.
	            long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	            // A missing or empty filename goes straight to ERROR_LOADING.
	            if (filename != null && !"".equals(filename)) {
	               Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
	               // Cancellation wins over a loaded playlist: the flag, a cancelled loader or a
	               // cancelled expander from an earlier EXPAND each send CANCELLED_LOADING instead
	               // of PLAYLIST_LOADED.
	               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
	                  if (playlist != null) {
	                     if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // Replaced before the broadcast is sent, so receivers calling
	                        // getCurrentPlaylist get the new playlist.
	                        currentPlaylist = playlist;
	                        
	                        broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
	                        broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

	                        this.broadcastManager.sendBroadcast(broadcastIntent);
	                     }
	                     
	                     return;
	                  }

	                  // Reached with a null playlist; the STATUS extra then holds STALE,
	                  // NOT_FOUND, ERROR_LOADING, or LOADING if the loader stopped without an
	                  // exception.
	                  Intent broadcastIntent = new Intent();
	                  broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                  broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
	                  broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
	                  this.broadcastManager.sendBroadcast(broadcastIntent);
	               } else {
	                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                  this.broadcastError(filename, null);
	               }
	            } else {
	               this.setStatus(PlaylistStatus.ERROR_LOADING);
	               this.broadcastError(filename, null);
	            }
	         } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	            // Works on the current playlist; the four resource ids name string arrays passed
	            // together to addTracks.
	            this.setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = currentPlaylist;
	            if (playlist != null) {
	               String playlistId = playlist.id;
	               Playlist result = null;
	               Resources resources = null;
	               // Each id defaults to 0 when its extra is missing, and getStringArray throws
	               // Resources.NotFoundException for an id that doesn't exist.
	               int filesResourceId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
	               int titlesResourceId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
	               int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	               int trackTypeResourceId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	               
	               String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
	               boolean saveAfterExpanding = false;
	               // A null filename passes this test, so saving can be requested; savePlaylist
	               // then rejects the null name with ERROR_SAVING.
	               if (!"".equals(filename)) {
	                  saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	               }

	               // Checked before any resource is read, so a CANCEL that arrived earlier stops
	               // the expansion with nothing built.
	               if (this.cancelled) {
	            	   this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	   this.broadcastError(null, playlist.id);
	            	   return;
	               } else if (playlist != null) {
	                  resources = this.getResources();
	                  if (resources != null) {
	                     // Built from the current playlist's id and title; its other details
	                     // are copied below.
	                     this.expander = new PlaylistExpander(playlist.id, playlist.title);
	                     // PlaylistExpander.addTracks and build produce the expanded playlist
	                     // returned as result.
	                     if (this.expander != null) {
	                        String[] filenames = resources.getStringArray(filesResourceId);
	                        String[] titles = resources.getStringArray(titlesResourceId);
	                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
	                        String[] trackTypes = resources.getStringArray(trackTypeResourceId);
	                        
	                        PlaylistExpander newExpander = expander;
	                        // Carry the existing playlist's details over to the expanded one.
	                        newExpander.description = playlist.description;
	                        newExpander.imageUrl = playlist.imageUrl;
	                        newExpander.author = playlist.author;
	                        newExpander.link = playlist.link;
	                        result = newExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
	                       
	                     }
	                  }
	               }

	               // The expander can be cancelled from the main thread while building, so this is
	               // checked even when result was produced.
	               if (this.expander != null && this.expander.isCancelled()) {
	                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                  this.broadcastError(null, playlistId);
	               } else {
	                  if (result != null) {
	                     this.setStatus(PlaylistStatus.EXPANDED);
	                     // Called before currentPlaylist is replaced, with the playlist as it was
	                     // before expansion.
	                     AudioService.onPlaylistExpanded(playlist);
	                     
	                     if (result != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // Replaced before the broadcast goes out, so receivers read the
	                        // expanded playlist.
	                        currentPlaylist = result;
	                        
	                        broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", result.id);

	                        this.broadcastManager.sendBroadcast(broadcastIntent);
	                     }
	                     
	                     if ( saveAfterExpanding) {
	                		  // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
	                		  // persisted EXPANDED status does not last past this call.
	                		  this.savePlaylist(result, filename);
	                	  
	                     }
	                  } else {
	                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                     this.broadcastError(null, playlistId);
	                  }
	               }
	            } else {
	               // No current playlist to expand, so the error carries neither a filename nor a
	               // playlist id.
	               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	               this.broadcastError(null, null);
	            }
	         } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	            this.setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
	            // A null currentPlaylist or filename is handled by savePlaylist as ERROR_SAVING.
	            this.savePlaylist(currentPlaylist, filename);
	         } else {
	        	 // CANCEL is acted upon in onStartCommand.
	        	 (getActionPrefix() + "action.CANCEL").equals(action);
	         }

	      }
	   }

	   /**
	    * Save a playlist
	    * @param playlist the playlist to save
	    * @param filename the file to save it to
	    */
	   private void savePlaylist(Playlist playlist, String filename) {
	      // Any missing input ends with ERROR_SAVING and an error broadcast carrying whatever
	      // filename was given.
	      if (playlist == null || filename == null || "".equals(filename)) {
	         this.setStatus(PlaylistStatus.ERROR_SAVING);
	         this.broadcastError(filename, null);
	         return;
	      }

	      this.setStatus(PlaylistStatus.SAVING);
	      // The playlist is wrapped in a loader, which does the writing; keeping it in the loader
	      // field is what onDestroy's SAVING check depends on.
	      loader = new PlaylistLoader(playlist);
	      if (loader == null) {
	         return;
	      }

	      try {
	    	  loader.save(this, filename);
	          this.setStatus(PlaylistStatus.SAVED);        	  
	          this.broadcastPlaylistSaved(filename);
	          // Returning here means the error lines below run only after an IOException.
	          return;
	      } catch (IOException ie) {
	         ie.printStackTrace();
	      }

	      this.setStatus(PlaylistStatus.ERROR_SAVING);
	      this.broadcastError(filename, null);
	   }

	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
	      if (intent != null) {
	         String action = intent.getAction();
	         // Runs on the main thread when startService is called, so it can reach work the
	         // worker thread is still doing.
	         if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	            this.cancelled = true;
	            if (this.loader != null) {
	               this.loader.state = LoaderState.CANCELLED;
	            }

	            if (this.expander != null) {
	               this.expander.cancel();
	            }
	            
	            // stopSelf asks the system to stop the service, which leads to onDestroy
	            // cancelling any loader or expander still running.
	            this.stopSelf();
	         }
	      }

	      // super queues the intent for onHandleIntent, so a CANCEL also reaches the worker
	      // thread, which does nothing with it.
	      return super.onStartCommand(intent, flags, startId);
	   }

	   public static String getActionPrefix() {
		   // Shared by actions and broadcasts, so receivers must register for this prefix followed
		   // by names such as broadcast.PLAYLIST_LOADED.
		   return "com.mivorio.dev288282.app335976.Radio219221.PlaylistManager.";
	   }

	   static void setCurrentPlaylist(Playlist playlist) {
		   // Lets other code supply the playlist that a later EXPAND or SAVE works on, without a
		   // LOAD.
		   currentPlaylist = playlist;
	   }
	   
}
