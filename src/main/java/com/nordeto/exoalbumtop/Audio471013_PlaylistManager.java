/*
 * IntentService that loads a playlist from a file, expands the current playlist with tracks from
 * string-array resources and saves it, handling LOAD, EXPAND and SAVE intents one at a time on its
 * worker thread. Steps record a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers like isLoading can read it without the instance. Results go
 * out as local broadcasts with filename, playlist id or status. The static currentPlaylist holds
 * the last loaded or expanded playlist, and EXPAND and SAVE work on it. CANCEL is handled in
 * onStartCommand, which sets flags the worker checks.
 */
package com.nordeto.exoalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service run; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand and read on the worker thread, so volatile makes
     * the write visible there; nothing resets it for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader of the current load or save; onDestroy and CANCEL act on it from outside
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Latest status, also persisted by setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status;

    public Audio471013_PlaylistManager()
    {
        super("Audio471013_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file, checks its age and loads the playlist, returning null on failure with status
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled open returns null with status unchanged, for
     * onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Sampled before open, so the time spent opening is not part of the age.
                long fileAgeMillisecs = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A playlist is built only when the loader reports neither cancelled nor failed;
                // otherwise null is returned, with ERROR_LOADING when it failed.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Age is now minus the saved timestamp: with a max age of 1000 and a timestamp
                    // 1500 ms back, the age 1500 exceeds the limit; a timestamp ahead of now gives
                    // a negative age.
                    fileAgeMillisecs -= playlistLoader.timestamp;
                    // a positive maximum age rejects saved playlists that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = playlistLoader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Reached when the open was cancelled or failed; a cancel leaves status at
                // LOADING, which onHandleIntent turns into CANCELLED_LOADING.
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
                // it from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so any ContextWrapper of the app can check it without the
     * service instance; UNKNOWN when nothing was stored. The stored text must be an exact
     * PlaylistStatus name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.nordeto.exoalbumtop.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return playliststatus;
        }
    }

    /**
     * Action and broadcast strings begin with this prefix; the extra keys use a different prefix
     * without the Audio471013 part.
     */
    public static String getActionPrefix()
    {
        return "com.nordeto.exoalbumtop.Audio471013.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader stored in playlistLoader, which is why
     * onDestroy leaves that loader alone while status is SAVING. A null playlist, a null or empty
     * filename, or an IOException ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
                // Success broadcasts PLAYLIST_SAVED with the filename and returns before the error
                // path below.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.nordeto.exoalbumtop.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this in-process manager; onCreate runs before any intent is
        // handled, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked CANCELLED unless status is SAVING, so a loader in
        // use for saving is not marked.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
     * a null intent or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, so a file saved 90000000 ms ago ends as
            // STALE.
            long maxAgeMillisecs = intent.getLongExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel flag, a cancelled loader or a cancelled expander all end as
            // CANCELLED_LOADING, even when a playlist was returned.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so receivers that call getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
                    intent1.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                return;
            }
            Intent intent1 = new Intent();
            intent1.setAction("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            // Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
            intent1.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.STATUS", status.name());
            intent1.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent1);
            return;
        }
        if ("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND builds a new playlist from currentPlaylist plus tracks from four string-array
            // resources named by id extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept for error broadcasts after expansion.
            String id = sourcePlaylist.id;
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an unknown id, including the default 0.
            int filesResId = intent.getIntExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME");
            boolean saveRequested = false;
            // A null filename is not equal to the empty string, so the save flag is still read; if
            // it is true, savePlaylist gets null and ends with ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveRequested = intent.getBooleanExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expandedPlaylist = null;
            // A CANCEL received before this point stops here, reporting the source playlist id.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // Id and title come through the constructor; the remaining metadata is
                        // copied from the source so the expanded playlist keeps it.
                        expander.info = sourcePlaylist.info;
                        expander.creator = sourcePlaylist.creator;
                        expander.image = sourcePlaylist.image;
                        expander.annotation = sourcePlaylist.annotation;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from onStartCommand or onDestroy while addTracks or
            // build runs.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Order here: status EXPANDED, AudioService told, currentPlaylist replaced and
                // broadcast, then an optional save that moves status on to SAVING and then SAVED
                // or ERROR_SAVING.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intent1.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                if (saveRequested)
                {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            } else
            {
                // A null result from expansion, or missing Resources, ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        }
        if ("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.nordeto.exoalbumtop.Audio471013.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.nordeto.exoalbumtop.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                // Cancel both workers if they exist; the worker's later isCancelled checks turn
                // this into a CANCELLED status.
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // After stopSelf, onDestroy cancels again any loader or expander still running or
            // pending.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
