/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action names the result. LOAD reads a named
 * file, turns it away when older than the allowed age, and keeps the result in the static
 * lastPlaylist. EXPAND builds a new playlist from that one plus four string-array resources and
 * may then save it, while SAVE writes lastPlaylist to a file. Each step stores a PlaylistStatus in
 * private SharedPreferences for the static helpers. CANCEL is handled in onStartCommand through
 * volatile fields the worker checks.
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

public class Audio472457_PlaylistManager
extends IntentService
{
        /**
         * Returned by getActionPrefix; the intent actions below are built from the separate
         * ACTIVITY_ACTION_PREFIX, which holds the same text.
         */
        private static final String ACTION_PREFIX = "com.nordeto.exoalbumtop.Audio472457.PlaylistManager.";

        /**
         * SharedPreferences file holding the single STATUS key, written by setStatus and read by
         * readStatus.
         */
        private static final String PREFS_NAME = "com.nordeto.exoalbumtop.Audio472457.PlaylistManager";

        private static final String ACTIVITY_ACTION_PREFIX = "com.nordeto.exoalbumtop.Audio472457.PlaylistManager.";
        private static final String ACTION_PLAYLIST_LOAD = ACTIVITY_ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_PLAYLIST_EXPAND = ACTIVITY_ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_PLAYLIST_SAVE = ACTIVITY_ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_PLAYLIST_CANCEL = ACTIVITY_ACTION_PREFIX + "action.CANCEL";

        /**
         * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
         * app process get them.
         */
        private static final String ACTIVITY_BROADCAST_PREFIX = ACTIVITY_ACTION_PREFIX + "broadcast.";
        private static final String BROADCAST_PLAYLIST_LOADED = ACTIVITY_BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIVITY_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIVITY_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = ACTIVITY_BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = ACTIVITY_BROADCAST_PREFIX + "ERROR";

        // Extras use a prefix without the "Audio472457" part
        private static final String EXTRA_PREFIX = "com.nordeto.exoalbumtop.PlaylistManager.extra.";
        private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        /**
         * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell
         * STALE from NOT_FOUND or ERROR_LOADING.
         */
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        /**
         * A value of 0 or less turns the age check off; when the extra is absent, LOAD uses one
         * day.
         */
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

        private LocalBroadcastManager localBroadcastManager;
        /**
         * Static so it outlives each service instance: an IntentService stops itself once its
         * queue is empty, and a later EXPAND or SAVE may run in a new instance that still needs
         * the last result.
         */
        private static Playlist lastPlaylist;
        /**
         * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
         * them on the main thread to cancel.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Set by a CANCEL intent and not cleared anywhere in this class, so later LOAD or EXPAND
         * requests handled by the same instance also end as cancelled.
         */
        private volatile boolean cancelled;
        /**
         * In-memory copy of the last stored status; broadcastError sends this value, so setStatus
         * must run before each error broadcast.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * A max age of 0 skips the staleness check in loadPlaylist, so an existing file is loaded
         * however old it is.
         */
        static Intent buildLoadIntent(Context a_ctx, String a_filename) {
            Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, a_ctx, Audio472457_PlaylistManager.class);
            i.putExtra(EXTRA_FILENAME, a_filename);
            i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return i;
        }

        /**
         * Returns null when the file is stale, missing or unreadable, and also when the loader is
         * cancelled or failed. A cancel leaves the status as the caller set it.
         */
        private Playlist loadPlaylist(String a_filename, long a_maxAgeMillisecs) {
            Playlist playlist = null;

            // Kept in the field before open so a CANCEL arriving during the read can mark this
            // loader cancelled.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    // Taken before open, so the time spent reading does not add to the file's age.
                    long loadTime = System.currentTimeMillis();
                    loader.open(this, a_filename);
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        // Example: with the default 86400000 ms and a file stamped 90000000 ms
                        // before loadTime, fileAge exceeds the limit and STALE is returned; a
                        // negative age, meaning a timestamp later than now, counts as stale too.
                        long fileAge = loadTime - loader.timestamp;
                        if ((a_maxAgeMillisecs > 0) &&
                           ((fileAge < 0) || (fileAge > a_maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                            return (null);
                        }
                        // FRESH is set only after load returns; if load throws an IOException, the
                        // catch below sets the status instead.
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (IOException e) {
                    // A missing file is an expected outcome, reported as NOT_FOUND without
                    // printing a stack trace.
                    if (e instanceof FileNotFoundException) {
                        setStatus(PlaylistStatus.NOT_FOUND);
                    } else {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            return (playlist);
        }

        /**
         * Reads the stored status rather than the field, so any component can call it; returns
         * UNKNOWN when the key has never been written.
         */
        static PlaylistStatus readStatus(ContextWrapper a_cw) {
            final String STATUS_KEY = "STATUS";
            PlaylistStatus s = PlaylistStatus.UNKNOWN;

            SharedPreferences prefs =
                a_cw.getSharedPreferences(PREFS_NAME,
                                          Context.MODE_PRIVATE);
            if (prefs != null) {
                if (prefs.contains(STATUS_KEY)) {
                    String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                    s = PlaylistStatus.valueOf(value);
                }
            }
            return (s);
        }

        public static String getActionPrefix() {
            return ACTION_PREFIX;
        }

        /**
         * Lets other code seed lastPlaylist so EXPAND or SAVE can run without a prior LOAD.
         */
        static void setLastPlaylist(Playlist a_playlist) {
            lastPlaylist = a_playlist;
        }

        /**
         * The name is passed to IntentService for its worker thread.
         */
        public Audio472457_PlaylistManager() {
            super("Audio472457_PlaylistManager");
        }

        /**
         * Each path ends with the status at SAVED or ERROR_SAVING and sends exactly one broadcast.
         */
        private void savePlaylist(Playlist a_playlist, String a_filename) {
            if ((a_playlist == null) ||
                (a_filename == null) || ("".equals(a_filename))) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(a_filename, null);
                return;
            }
            // SAVING is stored before the write so onDestroy leaves this loader alone instead of
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, so a CANCEL during the write sets this save loader's
            // state.
            loader = new Playlist.PlaylistLoader(a_playlist);
            if (loader != null) {
                try {
                    loader.save(this, a_filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcI = new Intent();
                    bcI.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcI.addCategory(Intent.CATEGORY_DEFAULT);
                    bcI.putExtra(EXTRA_FILENAME, a_filename);
                    localBroadcastManager.sendBroadcast(bcI);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(a_filename, null);
        }

        /**
         * Updates the field and writes the name synchronously with commit, so a readStatus call
         * made right afterwards already sees the new value.
         */
        private void setStatus(PlaylistStatus a_status) {
            final String STATUS_KEY = "STATUS";

            status = a_status;
            SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                                     Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putString(STATUS_KEY, a_status.name());
                    prefsEditor.commit();
                }
            }
        }

        /**
         * Filename and playlist id are added only when non-null, so receivers must allow either
         * extra to be missing.
         */
        private void broadcastError(String a_filename, String a_playlistId) {
            Intent bcI = new Intent();
            bcI.setAction(BROADCAST_ERROR);
            bcI.addCategory(Intent.CATEGORY_DEFAULT);
            bcI.putExtra(EXTRA_STATUS, status.name());
            if (a_filename != null) {
                bcI.putExtra(EXTRA_FILENAME, a_filename);
            }
            if (a_playlistId != null) {
                bcI.putExtra(EXTRA_PLAYLIST_ID, a_playlistId);
            }
            localBroadcastManager.sendBroadcast(bcI);
        }

        /**
         * Holds the playlist from the last successful LOAD or EXPAND, or from setLastPlaylist;
         * null until one of those has happened in this process.
         */
        static Playlist getLastPlaylist() {
            return lastPlaylist;
        }

        static boolean isExpanding(ContextWrapper a_cw) {
            return (readStatus(a_cw) == PlaylistStatus.EXPANDING);
        }

        static boolean isLoadingOrExpanding(ContextWrapper a_cw) {
            PlaylistStatus s = readStatus(a_cw);
            return ((s == PlaylistStatus.LOADING) ||
                    (s == PlaylistStatus.EXPANDING));
        }

        static boolean isSavingOrExpanding(ContextWrapper a_cw) {
            PlaylistStatus s = readStatus(a_cw);
            return ((s == PlaylistStatus.SAVING) ||
                    (s == PlaylistStatus.EXPANDING));
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // The service context is not attached yet when the constructor runs, so this cannot be
            // a field initializer.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
            // A running save is left to finish, while a loader that is running or pending is
            // marked cancelled and an unfinished expansion is cancelled before the service goes
            // away.
            if (status != PlaylistStatus.SAVING) {
                if ((loader != null) &&
                    (loader.isRunning() || loader.isPending())) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
            if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
            super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent a_intent) {
            // Runs on the worker thread one intent at a time in arrival order, so LOAD, EXPAND and
            // SAVE never overlap within one instance.
            if (a_intent != null) {
                final String action = a_intent.getAction();
                if (ACTION_PLAYLIST_LOAD.equals(action)) {
                    // LOADING is stored first so isLoadingOrExpanding reports true during the
                    // read, even if the filename then turns out to be invalid.
                    setStatus(PlaylistStatus.LOADING);
                    final String filename =
                        a_intent.getStringExtra(EXTRA_FILENAME);
                    // default maximum age: one day
                    final long maxAgeMillisecs =
                        a_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              86400000L);
                    if ((filename == null) || ("".equals(filename))) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        final Playlist loadedPlaylist =
                            loadPlaylist(filename, maxAgeMillisecs);
                        // The cancel check comes before the null check because a cancelled load
                        // also returns null; it must be reported as CANCELLED_LOADING, not
                        // PLAYLIST_NOT_LOADED.
                        if ((cancelled) ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the
                        // status extra says which.
                        if (loadedPlaylist == null) {
                            Intent bcI = new Intent();
                            bcI.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcI.addCategory(Intent.CATEGORY_DEFAULT);
                            bcI.putExtra(EXTRA_STATUS, status.name());
                            bcI.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(bcI);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent bcI = new Intent();
                                bcI.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcI.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so a receiver that answers with
                                // EXPAND or SAVE finds this playlist.
                                lastPlaylist = loadedPlaylist;
                                bcI.putExtra(EXTRA_FILENAME, filename);
                                bcI.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(bcI);
                            }
                        }
                    }
                } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                    // EXPAND works on whatever lastPlaylist holds, so LOAD or setLastPlaylist must
                    // come first; otherwise the request ends as ERROR_EXPANDING with no id.
                    setStatus(PlaylistStatus.EXPANDING);
                    final Playlist loadedPlaylist = lastPlaylist;
                    if (loadedPlaylist != null) {
                        final String playlistId = loadedPlaylist.id;
                        // Each array resource id defaults to 0 when its extra is missing.
                        final int defResID = 0;
                        final int filesResID =
                            a_intent.getIntExtra(EXTRA_FILES_RES_ID, defResID);
                        final int titlesResID =
                            a_intent.getIntExtra(EXTRA_TITLES_RES_ID, defResID);
                        final int descriptionsResID =
                            a_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defResID);
                        final int trackTypesResID =
                            a_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defResID);
                        final String filename =
                            a_intent.getStringExtra(EXTRA_FILENAME);
                        // A missing filename passes the empty-string test; savePlaylist then
                        // reports ERROR_SAVING for it.
                        final boolean shouldSave =
                            (!"".equals(filename) &&
                             a_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        Playlist expandedPlaylist = null;
                        // A CANCEL received before this point stops the request before any
                        // resource is read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                            return;
                        } else if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                         loadedPlaylist.title);
                                if (expander != null) {
                                    String[] fileValues =
                                        res.getStringArray(filesResID);
                                    String[] titleValues =
                                        res.getStringArray(titlesResID);
                                    String[] descValues =
                                        res.getStringArray(descriptionsResID);
                                    String[] typeValues =
                                        res.getStringArray(trackTypesResID);
                                    // Copies title, creator, annotation and info from the loaded
                                    // playlist, so the expanded one keeps the same header.
                                    expander.title = loadedPlaylist.title;
                                    expander.creator = loadedPlaylist.creator;
                                    expander.annotation = loadedPlaylist.annotation;
                                    expander.info = loadedPlaylist.info;
                                    expandedPlaylist = expander.addTracks(fileValues, titleValues, descValues, typeValues).build();
                                }
                            }
                        }
                        // Checked after build because a CANCEL may call expander.cancel while
                        // addTracks runs; the result is then dropped, and lastPlaylist keeps the
                        // unexpanded playlist.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                            return;
                        }
                        // Without an expanded playlist, the request ends as ERROR_EXPANDING and is
                        // reported with the loaded playlist's id.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent bcI = new Intent();
                                bcI.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcI.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing lastPlaylist means a later SAVE writes the expanded
                                // playlist.
                                lastPlaylist = expandedPlaylist;
                                bcI.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(bcI);
                            }
                            // Saving runs inline after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again and reports ERROR_SAVING itself when no
                    // playlist has been loaded or expanded yet.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = lastPlaylist;
                    String filename =
                        a_intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, filename);
                } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }

        /**
         * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
         * so a CANCEL reaches the loader or expander while the worker is still busy with an
         * earlier request.
         */
        @Override
        public int onStartCommand(Intent a_intent, int a_flags, int a_startID) {
            if (a_intent != null) {
                if (ACTION_PLAYLIST_CANCEL.equals(a_intent.getAction())) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // stopSelf ends the service, whose onDestroy repeats the cancellation; the
                    // CANCEL intent is still passed to super.onStartCommand, and onHandleIntent
                    // does nothing with it if it runs.
                    stopSelf();
                }
            }
            return super.onStartCommand(a_intent, a_flags, a_startID);
        }

}
