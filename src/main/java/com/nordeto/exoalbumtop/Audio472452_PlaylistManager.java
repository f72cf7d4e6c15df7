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
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link com.nordeto.exoalbumtop.Playlist}s in a background thread.
 * <p>
 * Results are reported to other components of the app through local broadcasts, and the
 * status of the current operation is persisted in the shared preferences.
 */
public class Audio472452_PlaylistManager extends IntentService {
    // The most recently loaded or expanded {@link Playlist}
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    // Keep a reference to the current loader and expander in case they need to be cancelled
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never cleared on this instance, so any LOAD or EXPAND handled
     * after a cancel reports a cancelled status.
     */
    private volatile boolean cancelled;

    // Status of the current load/expand/save operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager used to send messages to other components of the app
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so the cancel flags
     * reach a load or expansion already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "CANCEL" intent is handled here, as onHandleIntent() only receives it after the
        // current operation has completed.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Cancel the load/expand task
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service right away rather than waiting for the current operation to complete
                stopSelf();
            }
        }
        // Passing CANCEL on to super also queues it for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver during a save, so while the status is SAVING it is
        // not cancelled and the save can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Check if the expander is expanding something, and if so stop it
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Static helper method to build an intent to kick off an asynchronous load of a playlist
     * represented by a {@link Playlist} domain object. The {@link Playlist} will be loaded into
     * memory, and can then be obtained either by calling {@link #getCurrentPlaylist()} from
     * within the same process, or by receiving the "Playlist Loaded" broadcast message, which
     * also carries the filename and the playlist id.
     *
     * @param context {@link Context} used to identify the service
     * @param filename {@link String} filename of the playlist to be loaded
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.action.LOAD", null, context,
                Audio472452_PlaylistManager.class);
        i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. LOAD intents without this
        // extra default to 86400000 ms (24 h).
        i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // No maximum age
        return i;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so readStatus reports LOADING for the whole file operation.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.nordeto.exoalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once. A null name also leaves FILENAME out of
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load (or open) the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a cancel is dropped and does not become current.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Remember the loaded playlist and put its filename and id
                        currentPlaylist = playlist;
                        // currentPlaylist is static, so it outlives this service instance and is
                        // shared by the whole process.
                        i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // No playlist was loaded
                    final Intent i = new Intent();
                    // STATUS carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.setAction("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Put the status and the filename
                    i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the currently loaded playlist
                String playlistId = null;
                Playlist playlist = null;
                // The static reference is read once, so the whole expansion works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audio472452_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Read the array resource ids and the save options from the intent
                    final int filesResId = intent.getIntExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.nordeto.exoalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.nordeto.exoalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING. Saving is only tried after a successful expansion.
                    boolean saveRequested = !"".equals(filename)
                            && intent.getBooleanExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // A cancel that arrived before this intent started skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {

                        final Resources res = getResources();
                        if (res != null) {
                            // Create an expander for the current playlist
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist so that the
                                // expanded playlist keeps its creator, info, annotation and image.
                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;

                                // Expand the playlist
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }

                    }

                    // Cancellation wins over a built playlist: the result is dropped and the
                    // current playlist stays unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the Audio Service
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist has been expanded, and make the expanded
                        // playlist the current one
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio472452_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        // If SAVE has been requested, then save it now
                        if (saveRequested) {
                            // Runs after the EXPANDED broadcast. savePlaylist moves the status on
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Reached when expansion produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist. With none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Parse the Intent for the file name to save the playlist into
                final String filename = intent.getStringExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME");

                // Save the playlist out from the service's current playlist representation, if defined
                savePlaylist(currentPlaylist, filename);
            } else if ("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Load the playlist specified by the file name and return a {@link Playlist} object representing
     * it.
     *
     * @param filename a {@link String} representing the file name of the playlist to load
     * @param maxAgeMillisecs maximum age of the playlist, zero or lower for unlimited age
     * @return a {@link Playlist} object representing the loaded playlist, or null if the playlist
     *         failed to load for any reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the time of this request. Example: file timestamp 1000,
                // validAfter 5000 gives an age of 4000, which is rejected with a max age of 3000.
                // A timestamp in the future gives a negative age, which is also rejected whenever
                // max age is positive.
                final long validAfter = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open leaves playlist null; a failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed; nothing is loaded
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Reject the playlist if it is older than the maximum age.
                    // A zero or lower max-age value is taken to mean unlimited age
                    final long fileAgeMillisecs = validAfter - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Inform the Audio Service about the newly loaded playlist
                    AudioService.onPlaylistLoaded(playlist);

                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught before the
                // broader catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the specified {@link com.nordeto.exoalbumtop.Playlist} object to a file.
     *
     * @param playlist {@link com.nordeto.exoalbumtop.Playlist} instance to persist
     * @param filename filename of the file to write the playlist to
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and goes straight to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a saver object and tell it to save using the supplied filename and current playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // The saver replaces the loader field. onDestroy therefore skips cancelling it while
            // the status is SAVING.
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a message so that any UI components know that the playlist has been saved
                final Intent i = new Intent();
                i.setAction("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);

                return;
            } catch (final IOException e) {
                e.printStackTrace();

            }
        }

        // Reached on invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preferences, so broadcasts sent right after this call carry
     * the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        // Note the current status
        this.status = status;

        // Persist the status to preferences so that it can be used after this service object is destroyed
        final SharedPreferences prefs = getSharedPreferences("com.nordeto.exoalbumtop.Audio472452.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so readStatus in other
                // components sees the status before the next step starts.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast a message so that any UI components know that the current operation failed
        final Intent i = new Intent();
        i.setAction("com.nordeto.exoalbumtop.Audio472452.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is the value from the last setStatus call, so callers set it before broadcasting.
        i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Helper method to read the current playlist status from the stored preferences.
     *
     * @param contextWrapper {@link ContextWrapper} to get the stored preferences from
     * @return {@link PlaylistStatus} stored in preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.nordeto.exoalbumtop.Audio472452.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Helper method to determine if the service is expanding a playlist.
     *
     * @param contextWrapper {@link ContextWrapper} to get the stored preferences from
     * @return true if the service is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the service is loading or expanding a playlist.
     *
     * @param contextWrapper {@link ContextWrapper} to get the stored preferences from
     * @return true if the service is loading or expanding, false otherwise
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus result = readStatus(contextWrapper);
        // An expansion also counts as loading.
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the service is saving or expanding a playlist.
     *
     * @param contextWrapper {@link ContextWrapper} to get the stored preferences from
     * @return true if the service is saving or expanding, false otherwise
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus result = readStatus(contextWrapper);
        // An expansion counts as saving because it may save its result afterwards.
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves a reference to the current playlist.
     *
     * @return a {@link Playlist} object representing the last loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The actions and the preferences file use this prefix. The extras use one without the
     * "Audio472452." part.
     */
    public static String getPrefix() {
        return "com.nordeto.exoalbumtop.Audio472452.PlaylistManager.";
    }
}
