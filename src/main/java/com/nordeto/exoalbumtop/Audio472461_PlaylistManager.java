/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion steps or savePlaylist. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences through setStatus, so other components can poll
 * it with readStatus and the isLoading, isExpanding and isSaving helpers. The resulting playlist
 * is kept in a static field that later expand and save requests read, so a load or expand has to
 * come before a save. A cancel arrives through onStartCommand on the main thread, which sets flags
 * that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472461_PlaylistManager extends IntentService {
    /**
     * These action strings select the branch in onHandleIntent, except ACTION_CANCEL, which is
     * acted on in onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME";
    /**
     * The *_RES_ID extras carry string-array resource IDs that are read during expansion and
     * passed together to addTracks.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Outgoing NOT_LOADED and ERROR broadcasts carry the PlaylistStatus name under this key.
     */
    public static final String EXTRA_STATUS =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordeto.exoalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Every outgoing broadcast adds this category, so receivers must include it in their filters.
     */
    public static final String BROADCAST_CATEGORY =
            Intent.CATEGORY_DEFAULT;
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager.broadcast.ERROR";

    /**
     * Names the SharedPreferences file that holds the "STATUS" key, and getPreferencesName returns
     * it with a trailing dot.
     */
    private static final String PREFERENCES_NAME =
            "com.nordeto.exoalbumtop.Audio472461.PlaylistManager";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Being static, the playlist outlives this service instance, so an expand or save request in a
     * later run works on whatever was stored here last.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a cancel request sets this flag, and nothing resets it in this instance, so any load or
     * expand request this instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /** Utility method for creating a load {@link Intent}. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist skip the staleness check, unlike the one-day
        // default that applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, failed, missing or stale,
     * and records which one in status. For example, with maxAgeMillis 86400000 and a file
     * timestamp 90000000 ms before now, the age exceeds the limit, so status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String uripath, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while open runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured against the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.open(this, uripath);
                // Only a loader that is neither cancelled nor failed yields a playlist. Otherwise
                // the result stays null, with ERROR_LOADING when it failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // A max age of zero or less never counts as stale
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns. Broadcasts report the field copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is mapped back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        boolean hasSettings = false;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            hasSettings = settings.contains("STATUS");
            if (hasSettings) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
         currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts here and in isSaving because an expand request may end by saving the
        // expanded playlist.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path in onHandleIntent relies on it, and onCreate
        // runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader, unless saving, so we don't save corrupt data.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            // The state field is set directly, so any load still in open sees the cancellation
            // through isCancelled.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Cancel the expander, since it doesn't save data.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // IntentService.onDestroy quits the worker looper, so the cancellation flags above are set
        // before that happens.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so for a missing name,
                // pollers briefly see LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // Handle action: Load Playlist
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked before the result is used, so a playlist returned
                    // just before a cancel is dropped, and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation carries the status that
                        // loadPlaylist recorded, such as NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(BROADCAST_CATEGORY);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the current playlist
                Playlist newPlaylist = null;
                // A snapshot of the static playlist. The expansion builds a new playlist from its
                // id, title and metadata plus tracks from the resource arrays.
                Playlist originalPlaylist = currentPlaylist;
                String originalId = null;
                if (originalPlaylist != null) {
                    originalId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is requested only when the filename is not empty. A
                    // null filename passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean newSaveAfterExpanding = ! "".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before expansion starts reports CANCELLED_EXPANDING
                    // with the original id and returns without replacing currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null){
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The creator, info, annotation and image are copied so the
                                // expanded playlist keeps the original's metadata.
                                Playlist.PlaylistExpander explicitExpander = expander;
                                explicitExpander.creator = originalPlaylist.creator;
                                explicitExpander.info = originalPlaylist.info;
                                explicitExpander.annotation = originalPlaylist.annotation;
                                explicitExpander.image = originalPlaylist.image;
                                newPlaylist = explicitExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Ignore result of the job if it has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (newPlaylist != null) {
                        // Handle action: Expand Playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // Because currentPlaylist is replaced here, a later ACTION_SAVE writes
                            // the expanded playlist rather than the loaded one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (newSaveAfterExpanding) {
                            // The save runs in the same worker call, so status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING, and a SAVED broadcast
                            // follows the EXPANDED one.
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // With no current playlist, originalId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so pollers see SAVING even
                // when the arguments are then rejected and the status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist, possibly loaded or expanded
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Handle action: Save Playlist
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. The cancel intent is still passed to super and
        // later reaches onHandleIntent, which does nothing with it.
        boolean requestStop = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (requestStop) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service stops, and onDestroy then cancels any loader or expander that is still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist. On success it sets SAVED, broadcasts
     * and returns early. A null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename)
    {
        if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field while the status is SAVING, so onDestroy leaves this loader
            // uncancelled and does not interrupt the write.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(BROADCAST_CATEGORY);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The status name is read from the field, so callers set status before calling this. The
     * filename and id are added only when non-null, so receivers find the extra absent rather than
     * null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
