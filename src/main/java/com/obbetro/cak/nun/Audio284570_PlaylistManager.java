/*
 * Runs playlist work for the app on the IntentService's single worker thread: LOAD reads a
 * playlist file and rejects it if too old, EXPAND rebuilds the shared current playlist with tracks
 * taken from string-array resources, and SAVE writes it to a file. Each step records a LoadStatus
 * both in the volatile status field and in SharedPreferences, so the static query methods can read
 * progress without a reference to the service. Results go out as broadcasts in the default
 * category; error broadcasts carry the status name. CANCEL is handled in onStartCommand on the
 * main thread, so it reaches the loader or expander while a queued job is still running.
 */
package com.obbetro.cak.nun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284570_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and by callers through the static accessors; onHandleIntent replaces
    * it only after a successful load or expand.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only from onStartCommand on the main thread and read on the worker thread, hence
    * volatile; a fresh service instance starts with false.
    */
   private volatile boolean cancelled;
   /**
    * Kept in fields so onStartCommand and onDestroy can cancel the running job from another
    * thread.
    */
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile LoadStatus status = LoadStatus.UNKNOWN;


   public Audio284570_PlaylistManager() {
      super("Audio284570_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale or throws. A cancelled load leaves
    * the status as it was, normally LOADING; a failed one sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist result;
      if(this.loader != null) {
         try {
            // Time is taken before the load, so the time spent reading the file does not add to
            // the measured age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null but leaves the status alone; onHandleIntent then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               if(this.loader.isFailed()) {
                  this.setStatus(LoadStatus.ERROR_LOADING);
               }

               return null;
            }

            // A playlist older than maxAgeMillis, or dated in the future, counts as stale.
            long age = now - this.loader.timestamp;
            // With the default one-day limit of 86,400,000 ms, a file stamped 30 hours ago gives
            // an age of 108,000,000 and is STALE. A maxAgeMillis of zero or less turns the check
            // off.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(LoadStatus.STALE);
               result = null;
            } else {
               Playlist playlist = this.loader.toPlaylist(this);
               this.setStatus(LoadStatus.FRESH);
               result = playlist;
            }
         } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so it must be tested here to
            // report NOT_FOUND instead of ERROR_LOADING.
            if(e instanceof FileNotFoundException) {
               this.setStatus(LoadStatus.NOT_FOUND);
            } else {
               e.printStackTrace();
               this.setStatus(LoadStatus.ERROR_LOADING);
            }

            return null;
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Reads the persisted status, so it works from any component and across service instances. It
    * falls back to UNKNOWN when nothing has been stored yet.
    */
   static LoadStatus getStoredStatus(ContextWrapper wrapper) {
      LoadStatus result = LoadStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.obbetro.cak.nun.Audio284570.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * An empty playlist reference, a null filename or an empty filename skips the save and falls
    * through to ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(LoadStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(LoadStatus.SAVED);
            // PLAYLIST_SAVED is sent only after save() returns without throwing and the status is
            // SAVED.
            Intent saved = new Intent();
            saved.setAction("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(saved);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached both for rejected input and for a failed write. The filename passed on may be
      // null.
      this.setStatus(LoadStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * The field feeds the broadcasts, and the preference feeds the static queries. commit() writes
    * synchronously, so the new value is stored before any broadcast that follows.
    */
   private void setStatus(LoadStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.obbetro.cak.nun.Audio284570.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   static boolean isExpanding(ContextWrapper wrapper) {
      LoadStatus current = Audio284570_PlaylistManager.getStoredStatus(wrapper);
      boolean result;
      if(current == LoadStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Callers must call setStatus first, because the STATUS extra is read from this.status.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent error = new Intent();
      error.setAction("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.ERROR");
      error.addCategory(Intent.CATEGORY_DEFAULT);
      error.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         error.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         error.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(error);
   }

   /**
    * True while a LOAD or an EXPAND job is in progress, judged from the stored status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      LoadStatus current = Audio284570_PlaylistManager.getStoredStatus(wrapper);
      boolean result;
      if(current != LoadStatus.LOADING) {
         if(current != LoadStatus.EXPANDING) {
            result = false;
            return result;
         }
      }

      result = true;
      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      LoadStatus current = Audio284570_PlaylistManager.getStoredStatus(wrapper);
      boolean result;
      if(current == LoadStatus.SAVING) {
         result = true;
      } else {
         if(current == LoadStatus.EXPANDING) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish; only a load or save found on a loader while the
      // status is not SAVING gets cancelled.
      if(this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.obbetro.cak.nun.Audio284570.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename is checked, so an empty or missing filename goes
            // from LOADING to ERROR_LOADING.
            this.setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME");
            // Without the extra, a playlist may be at most one day old.
            long maxAgeMillis = intent.getLongExtra("com.obbetro.cak.nun.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Checked even when a playlist came back, so a cancel that arrives during the load
               // discards the result.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(LoadStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  Intent loaded = new Intent();
                  loaded.setAction("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Published before the broadcast, so receivers that call getCurrentPlaylist see
                  // the new playlist.
                  currentPlaylist = playlist;
                  loaded.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
                  this.sendBroadcast(loaded);
                  return;
               }

               Intent notLoaded = new Intent();
               notLoaded.setAction("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
               notLoaded.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.STATUS", this.status.name());
               notLoaded.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME", filename);
               this.sendBroadcast(notLoaded);
               return;
            }

            this.setStatus(LoadStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.obbetro.cak.nun.Audio284570.PlaylistManager.action.EXPAND".equals(action)) {
            // From here until the final status, isExpanding, isLoadingOrExpanding and
            // isSavingOrExpanding all return true.
            this.setStatus(LoadStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // The four ids name parallel string-array resources, holding files, titles,
               // descriptions and track types, that are handed to addTracks together.
               int filesResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.obbetro.cak.nun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // Saving needs the flag, and a filename that is not the empty string. A missing
               // filename still passes this test; savePlaylist then rejects it with ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.obbetro.cak.nun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A cancel that arrived before expansion started is reported with the playlist id
               // and no filename.
               if(!this.cancelled && current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder keeps the current id and name and copies the other metadata
                     // below, so the expanded playlist keeps the same identity.
                     this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.description = current.description;
                        builder.artworkUrl = current.artworkUrl;
                        builder.author = current.author;
                        builder.genre = current.genre;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  return;
               }

               // Catches a cancel made through expander.cancel() from onStartCommand while the
               // tracks were being built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(LoadStatus.EXPANDED);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.obbetro.cak.nun.Audio284570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast, so a receiver that reacts to
                     // PLAYLIST_EXPANDED reads the expanded playlist.
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.obbetro.cak.nun.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(expandedIntent);
                  }

                  // When saving follows, the final status becomes SAVED or ERROR_SAVING instead of
                  // staying at EXPANDED.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                     return;
                  }
               } else {
                  this.setStatus(LoadStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
            } else {
               // No playlist has been loaded or set, so there is nothing to expand and no id to
               // report.
               this.setStatus(LoadStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.obbetro.cak.nun.Audio284570.PlaylistManager.action.SAVE".equals(action)) {
            // When the current playlist is null or the filename is missing, savePlaylist moves
            // this status straight to ERROR_SAVING.
            this.setStatus(LoadStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.obbetro.cak.nun.PlaylistManager.extra.FILENAME"));
            return;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread, before the intent is queued, so it can flag the job that is
      // running now.
      if(intent != null && "com.obbetro.cak.nun.Audio284570.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stops the service; onDestroy then cancels whatever is still pending or running.
         this.stopSelf();
      }

      // The super call still queues this intent, CANCEL included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
