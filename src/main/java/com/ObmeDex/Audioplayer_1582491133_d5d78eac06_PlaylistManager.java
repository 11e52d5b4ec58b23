/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each phase passes through setStatus, which mirrors
 * the status into SharedPreferences so that the static readStatus and is* helpers can answer from
 * any context. The static latestPlaylist links the jobs: a successful load or expand stores its
 * result there, and expand and save read it, so they need an earlier load or a setLatestPlaylist
 * call. Cancel intents are caught in onStartCommand on the main thread, which flags and stops the
 * running tasks that onHandleIntent checks afterwards.
 */
package com.ObmeDex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582491133_d5d78eac06_PlaylistManager extends IntentService {

   // Action prefix
   private static final String ACTION_PREFIX
         = "com.ObmeDex.Audioplayer_1582491133_d5d78eac06.PlaylistManager.";
   
   // Internal actions
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   
   // Extras use a shorter prefix than the actions
   private static final String EXTRA_PREFIX = "com.ObmeDex.PlaylistManager.";
   
   /**
    * Extras are package-visible so that callers in com.ObmeDex can build and read intents and
    * broadcasts. They share no prefix with the action names, so a receiver must use these
    * constants rather than derive keys from ACTION_PREFIX.
    */
   static final String EXTRA_FILENAME
         = EXTRA_PREFIX + "extra.FILENAME";
   static final String EXTRA_MAX_AGE_MS
         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   static final String EXTRA_FILES_RES_ID
         = EXTRA_PREFIX + "extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID
         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID
         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID
         = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_PLAYLIST_ID
         = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   static final String EXTRA_STATUS
         = EXTRA_PREFIX + "extra.STATUS";
   static final String EXTRA_SAVE_AFTER_EXPANDING
         = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   
   // Default maximum age of a loaded playlist: one day
   private static final long DEFAULT_MAX_AGE_MS = 86400000L;
   
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   /**
    * These actions are sent through LocalBroadcastManager, so only receivers registered in this
    * process get them.
    */
   public static final String BROADCAST_PLAYLIST_LOADED
         = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED
         = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED
         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_EXPANDED
         = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR
         = BROADCAST_PREFIX + "ERROR";
   
   // Save status in shared preferences
   private static final String PREF_PREFIX
         = "com.ObmeDex.Audioplayer_1582491133_d5d78eac06.PlaylistManager";
   /**
    * Key under which setStatus stores the PlaylistStatus name, inside the preferences file named
    * by PREF_PREFIX.
    */
   private static final String PREF_STATUS = "STATUS";
   
   /**
    * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
    * hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
    * broadcast read it, so the status must be set before they are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcaster;
   /**
    * Holds the loader for the current load, or the writer wrapping a playlist during a save.
    * onStartCommand and onDestroy read it from the main thread to cancel it.
    */
   private volatile Playlist.PlaylistLoader loadTask;
   private volatile Playlist.PlaylistExpander expandTask;
   
   /**
    * Static, so it outlives a single service instance within the process and is shared with other
    * code through getLatestPlaylist and setLatestPlaylist.
    */
   private static Playlist latestPlaylist = null;
   
   public Audioplayer_1582491133_d5d78eac06_PlaylistManager() {
      super("Audioplayer_1582491133_d5d78eac06_PlaylistManager");
   }
   
   // Intent creators for loading/etc. a playlist
   
   static Intent loadIntent(Context context, String filename)
   {
      // Explicit intent naming this service class, so it is delivered here whatever the action
      // string.
      Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1582491133_d5d78eac06_PlaylistManager.class);
      // A maximum age of 0 makes loadPlaylist skip the age check, so a file of any age is
      // accepted. An intent without this extra would fall back to DEFAULT_MAX_AGE_MS instead.
      intent.putExtra(EXTRA_FILENAME, filename);
      
      // No age limit
      intent.putExtra(EXTRA_MAX_AGE_MS, 0L); 
      
      return intent;
   }
   
   // Action prefix
   public static String getActionPrefix() { return ACTION_PREFIX; }
   
   /**
    * Lets code outside the service install the playlist that later expand and save jobs operate
    * on.
    */
   static void setLatestPlaylist(Playlist playlist)
   {
      latestPlaylist = playlist;
   }
   
   /**
    * Opens the file with a PlaylistLoader kept in loadTask so that it can be cancelled. Returns a
    * playlist only when the loader neither failed nor was cancelled and the age test passes;
    * otherwise it returns null with the reason left in status. A cancelled load changes no status,
    * leaving LOADING for onHandleIntent to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      
      loadTask = new Playlist.PlaylistLoader();
      if (loadTask != null)
      {
         try
         {
            // The time is captured before opening, so the age is measured against the start of the
            // load rather than the end of a slow read.
            long millis = System.currentTimeMillis();
            
            // Load playlist file
            loadTask.open(this, filename);
            if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
               // Check age
               long ageMillis = millis - loadTask.timestamp;
               // A maxAge of 0 or less accepts any file. Otherwise the stored timestamp must not
               // lie in the future and must be at most maxAge old. With the default 86400000, a
               // file stamped 90000000 ms ago exceeds the limit and yields STALE; one stamped 1000
               // ms in the future gives an age of -1000, also STALE.
               if (maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis)
               {
                  // Create playlist
                  playlist = loadTask.createPlaylist(this);
                  
                  // FRESH is recorded before AudioService is told, so a status query made from
                  // that callback already sees the load as complete.
                  setStatus(PlaylistStatus.FRESH);
                  
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  // Playlist not loaded because it is too old
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (loadTask.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException exception)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            
         }
         catch (IOException exception)
         {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
         
      return playlist;
   }

   /**
    * Maps the stored enum name back through valueOf. With no stored value it yields UNKNOWN, so
    * the status reads UNKNOWN until the first job has run.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS)) {
         status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
               PlaylistStatus.UNKNOWN.name()));
      }
      else {
         status = PlaylistStatus.UNKNOWN;
      }
      
      return status;
   }

   /**
    * Writes playlist to filename through a PlaylistLoader built around it. A null playlist, or a
    * null or empty filename, skips writing and reports ERROR_SAVING with an error broadcast. On
    * success it records SAVED and broadcasts the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         // SAVING is recorded before loadTask is replaced. A cancel or onDestroy arriving
         // meanwhile therefore sees SAVING and leaves the writer alone instead of marking it
         // cancelled.
         setStatus(PlaylistStatus.SAVING);
         loadTask = new Playlist.PlaylistLoader(playlist);
         if (loadTask != null)
         {
            try
            {
               // Save playlist file
               loadTask.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               // Broadcast error
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
      else
      {
         // Broadcast error
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Every status change goes through here, so the volatile field and the preferences copy stay in
    * step.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus(PREF_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }
   
   /**
    * commit returns only after the write completes, so the stored status is current before any
    * broadcast that follows it.
    */
   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Error broadcasts always carry the current status name, which is how receivers tell a cancel
    * from a load, expand or save failure. The filename and playlist id are added only when
    * non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   static Playlist getLatestPlaylist()
   {
      return latestPlaylist;
   }
   
   /**
    * Reads from preferences rather than the field, so it works from any component without a
    * reference to a running service.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING counts both here and in isSaving, so either check reports a busy service while an
    * expand runs.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus currentStatus = readStatus(context);
      return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus currentStatus = readStatus(context);
      return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // The broadcaster is obtained before any intent reaches onHandleIntent, since every result
      // path sends through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A running save is never interrupted: the loader is marked cancelled only when the status
      // is not SAVING. It is cancelled by setting its state directly rather than through a method.
      if (status != PlaylistStatus.SAVING) {
         if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
      }
      if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
         expandTask.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread as each intent arrives, before IntentService queues
      // it. A cancel therefore takes effect while an earlier job is still busy on the worker
      // thread, instead of waiting its turn.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         
         // Try to cancel load task
         if (status != PlaylistStatus.SAVING && loadTask != null) {
            loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
         
         // Try to cancel expand task
         if (expandTask != null) {
            expandTask.cancel();
         }
         
         // Stop the service
         stopSelf();
      }
      
      // The cancel intent is still passed to super and queued, and onHandleIntent ignores it when
      // its turn comes.
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         
         // Load action
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored first, so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
                        
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, the load is limited to DEFAULT_MAX_AGE_MS, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                  DEFAULT_MAX_AGE_MS);
            
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // A result is broadcast only when none of the service flag, the loader, or an
               // expand task left from an earlier job reports a cancel. Otherwise the load is
               // reported as CANCELLED_LOADING through the error broadcast.
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Broadcast result unless cancelled
               if (!cancelled && (loadTask == null || !loadTask.isCancelled())
                     && (expandTask == null || !expandTask.isCancelled()))
               {
                  if (playlist != null)
                  {
                     if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // latestPlaylist is set before the broadcast goes out, so a receiver
                        // calling getLatestPlaylist gets this playlist.
                        latestPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     // The status extra carries the reason left by loadPlaylist, such as STALE,
                     // NOT_FOUND or ERROR_LOADING.
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         }
         // Expand action
         else if (ACTION_EXPAND.equals(action))
         {
            // EXPANDING is stored before anything else, so isExpanding, isLoading and isSaving all
            // report the job.
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist = latestPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               // Resource ids default to 0 when absent, and 0 is not a valid resource id, so
               // getStringArray below throws Resources.NotFoundException unless the caller
               // supplies all four ids.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off, but a null filename still passes this test
               // and reaches savePlaylist. For example, with the flag true and no filename extra,
               // the expand succeeds and then an ERROR_SAVING broadcast follows.
               boolean saveAfterExpanding = !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               boolean error = false;
               Resources resources = null;

               Playlist expanded = null;

               // Expand

               if (cancelled)
               {
                  // Broadcast error for cancelled job
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  error = true;
                  return;
               }
               else if (playlist != null)
               {
                  resources = getResources();
                  if (resources != null)
                  {
                     // The new builder takes the id and name of the current playlist and copies
                     // its image, title, description and label before the tracks from the four
                     // arrays are added. The expanded playlist therefore keeps the original id.
                     expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expandTask != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expandTask.image = playlist.image;
                        expandTask.title = playlist.title;
                        expandTask.description = playlist.description;
                        expandTask.label = playlist.label;
                        expanded = expandTask.addTracks(files, titles, descriptions,
                              trackTypes).build();
                     }
                  }
               }

               // A cancel issued from the main thread during addTracks or build is caught here. A
               // cancelled expansion is reported and is neither stored nor saved, even if build
               // returned a playlist.
               if (expandTask != null && expandTask.isCancelled())
               {
                  // Broadcast error for cancelled job
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  error = true;
               }
               else if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // Notified with the expanded playlist; latestPlaylist is replaced with
                  // the expanded one below.
                  AudioService.onPlaylistExpanded(expanded);

                  // Broadcast expanded playlist
                  if (expanded != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     latestPlaylist = expanded;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                     broadcaster.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  // Broadcast error
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
                  error = true;
               }

               // A save follows only a successful expand, and it writes the expanded playlist
               // rather than the one loaded earlier.
               if (!error && saveAfterExpanding)
               {
                  savePlaylist(expanded, filename);
               }
            }
            else
            {
               // No latest playlist to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               // Reached when latestPlaylist is null, for instance before any successful load in
               // this process.
               broadcastError(null, null);
            }
         }
         // Save action
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever the last load, expand or setLatestPlaylist left in latestPlaylist.
            setStatus(PlaylistStatus.SAVING);
            
            savePlaylist(latestPlaylist,
                  intent.getStringExtra(EXTRA_FILENAME));
         }
         // Cancel
         else if (ACTION_CANCEL.equals(action))
         {
            // Handled in onStartCommand
         }
      }
   }

}
