/*
 * Runs the same load, save, expand and cancel checks against six playlist manager intent services,
 * one per album, each reached through a Manager row that maps its differently named static helpers
 * onto common functions. Each intent runs on a fresh service instance through run() or
 * runCancelled(), after which a test reads the broadcasts a local receiver collected and the
 * manager's state: current playlist, stored status and the loading, saving and expanding flags.
 * listen() clears the current playlist before each test, so every test starts with none held.
 * Action and broadcast names share the prefix that prefix() builds from the album number.
 */
package com.nordeto.exoalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String EXTRA = "com.nordeto.exoalbumtop.PlaylistManager.extra.";

    /** One playlist manager under the names it gives its own helpers. */
    static final class Manager {
        /**
         * Album number, used in the name prefix, in resource names such as "audio471013_files" and
         * in expected track URLs.
         */
        final String album;
        final Class<? extends IntentService> type;
        /**
         * The manager's own builder of a LOAD intent from a context and a file name.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For 472457 this and saving map to isLoadingOrExpanding and isSavingOrExpanding, so the
         * tests check only states that hold under both readings.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;

        Manager(String album, Class<? extends IntentService> type, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            this.album = album;
            this.type = type;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }

        String prefix() {
            // For album "471013" this gives
            // "com.nordeto.exoalbumtop.Audio471013.PlaylistManager."; intent() appends
            // "action.<name>" and the receiver listens for "broadcast.<name>".
            return "com.nordeto.exoalbumtop.Audio" + album + ".PlaylistManager.";
        }

        @Override
        public String toString() {
            return album;
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {new Manager("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::createLoadIntent,
                        Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::setCurrentPlaylist,
                        Audio471013_PlaylistManager::readStatus, Audio471013_PlaylistManager::isLoading,
                        Audio471013_PlaylistManager::isSaving, Audio471013_PlaylistManager::isExpanding)},
                {new Manager("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::buildLoadIntent,
                        Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist,
                        Audio472452_PlaylistManager::readStatus, Audio472452_PlaylistManager::isLoading,
                        Audio472452_PlaylistManager::isSaving, Audio472452_PlaylistManager::isExpanding)},
                {new Manager("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::createLoadIntent,
                        Audio472455_PlaylistManager::getLoadedPlaylist, Audio472455_PlaylistManager::setLoadedPlaylist,
                        Audio472455_PlaylistManager::getStatus, Audio472455_PlaylistManager::isLoading,
                        Audio472455_PlaylistManager::isSaving, Audio472455_PlaylistManager::isExpanding)},
                {new Manager("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::buildLoadIntent,
                        Audio472457_PlaylistManager::getLastPlaylist, Audio472457_PlaylistManager::setLastPlaylist,
                        Audio472457_PlaylistManager::readStatus, Audio472457_PlaylistManager::isLoadingOrExpanding,
                        Audio472457_PlaylistManager::isSavingOrExpanding, Audio472457_PlaylistManager::isExpanding)},
                {new Manager("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::createLoadIntent,
                        Audio472459_PlaylistManager::getLoadedPlaylist, Audio472459_PlaylistManager::setLoadedPlaylist,
                        Audio472459_PlaylistManager::getStatus, Audio472459_PlaylistManager::isLoading,
                        Audio472459_PlaylistManager::isSaving, Audio472459_PlaylistManager::isExpanding)},
                {new Manager("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::createLoadIntent,
                        Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist,
                        Audio472461_PlaylistManager::readStatus, Audio472461_PlaylistManager::isLoading,
                        Audio472461_PlaylistManager::isSaving, Audio472461_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        // The current playlist is reached through static helpers, so it is reset here for each
        // test.
        manager.setCurrent.accept(null);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        return new Intent(manager.prefix() + "action." + action, null, app, manager.type);
    }

    /**
     * Resource ids are looked up by name, such as the "audio471013_titles" array;
     * SAVE_AFTER_EXPANDING is true only when a file name is given, so expandIntent(null) expands
     * without saving.
     */
    private Intent expandIntent(String filename) {
        final Resources res = app.getResources();
        final String album = "audio" + manager.album + "_";
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(album + "files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(album + "titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                        res.getIdentifier(album + "descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID",
                        res.getIdentifier(album + "track_types", "array", app.getPackageName()))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    /** Runs the intent on a new instance as Android would, and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        // A new instance per intent, as Android would create it; idle() then delivers the
        // broadcasts posted to the main thread.
        Robolectric.buildIntentService(manager.type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Copies then clears the record, so each run returns only the broadcasts its own intent
        // caused.
        final List<Intent> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    private void assertBroadcast(Intent sent, String name, PlaylistStatus status) {
        assertEquals(manager.prefix() + "broadcast." + name, sent.getAction());
        // Null skips the STATUS extra check, for broadcasts where the tests expect no status.
        if (status != null) {
            assertEquals(status.name(), sent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private void write(String filename, String content) throws Exception {
        // openFileOutput writes into the app's private files, where loads look up a playlist by
        // name.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Playlist album() {
        // Id "album-<album>" and title "Album <album>"; the other fields are set so tests can see
        // them survive expand, save and load.
        final Playlist playlist = new Playlist("album-" + manager.album, "Album " + manager.album);
        playlist.creator = "creator";
        playlist.info = "info";
        playlist.annotation = "annotation";
        playlist.image = "image";
        return playlist;
    }

    /** The playlist that the managers last handed to AudioService. */
    private static Playlist played() throws Exception {
        // Reads AudioService's private static "playlist" field by reflection, as the value passed
        // to AudioService is not otherwise visible here.
        final Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    @Test
    public void expandThenSaveThenLoadReadsTheSameTracks() throws Exception {
        manager.setCurrent.accept(album());
        // Expanding with a file name sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and leaves
        // the status SAVED.
        final List<Intent> sent = run(expandIntent("album.playlist"));
        assertEquals(2, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("album-" + manager.album, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        final Playlist expanded = manager.current.get();
        assertEquals(expanded, played());
        assertEquals(2, expanded.tracks.size());
        final AudioItem first = expanded.tracks.get(0);
        assertEquals("Track 1", first.title);
        // Title, URL, description and type come from the album's resource arrays, not from the
        // playlist built by album().
        assertEquals("https://example.com/exoalbumtop/" + manager.album + "/01.mp3", first.url);
        assertEquals("Placeholder track 1", first.description);
        assertEquals("audio/mpeg", first.type);
        assertEquals("Album " + manager.album, expanded.title);
        assertEquals("creator", expanded.creator);
        assertEquals("info", expanded.info);
        assertEquals("annotation", expanded.annotation);

        // Clearing the current playlist first shows that the tracks read below come from the saved
        // file; a successful load leaves the status FRESH.
        manager.setCurrent.accept(null);
        final List<Intent> loaded = run(manager.loadIntent.apply(app, "album.playlist"));
        assertEquals(1, loaded.size());
        assertBroadcast(loaded.get(0), "PLAYLIST_LOADED", null);
        assertEquals("album.playlist", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("album-" + manager.album, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        final Playlist read = manager.current.get();
        assertEquals("Track 2", read.tracks.get(1).title);
        assertEquals(expanded.tracks.get(1).url, read.tracks.get(1).url);
        assertEquals("Placeholder track 2", read.tracks.get(1).description);
        assertEquals("annotation", read.annotation);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertBroadcast(run(manager.loadIntent.apply(app, "missing.playlist")).get(0), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.NOT_FOUND);

        // A bare LOAD intent built here with only FILENAME reports this file STALE and makes
        // nothing current, whereas the manager's own load intent loads it.
        write("old.playlist", "{\"timestamp\": 1000, \"id\": \"old\", \"tracks\": []}");
        assertBroadcast(run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist")).get(0),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertNull(manager.current.get());
        // Without a maximum age the same file loads.
        assertBroadcast(run(manager.loadIntent.apply(app, "old.playlist")).get(0), "PLAYLIST_LOADED", null);
        assertEquals("old", manager.current.get().id);

        // An empty file name is an ERROR broadcast with ERROR_LOADING, not a PLAYLIST_NOT_LOADED.
        assertBroadcast(run(manager.loadIntent.apply(app, "")).get(0), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void unreadableContentFailsTheLoad() throws Exception {
        // Content that is not a playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING, and all
        // three flags are clear afterwards.
        write("broken.playlist", "not a playlist");
        final List<Intent> sent = run(manager.loadIntent.apply(app, "broken.playlist"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertFalse(manager.loading.test(app));
        assertFalse(manager.saving.test(app));
        assertFalse(manager.expanding.test(app));
    }

    @Test
    public void expandWithoutResourcesStaysExpanding() {
        manager.setCurrent.accept(album());
        // EXPAND without resource ids throws Resources.NotFoundException out of handleIntent;
        // after the throw, the status is still EXPANDING and all three flags are still set.
        assertThrows(Resources.NotFoundException.class, () -> run(intent("EXPAND")));
        assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(app));
        assertTrue(manager.loading.test(app));
        assertTrue(manager.saving.test(app));
        assertTrue(manager.expanding.test(app));
    }

    @Test
    public void expandWithoutPlaylistFails() {
        // Expanding with no current playlist sends ERROR with ERROR_EXPANDING and clears the
        // expanding flag.
        assertBroadcast(run(expandIntent(null)).get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertFalse(manager.expanding.test(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // Saving with no current playlist sends ERROR with ERROR_SAVING instead of writing a file.
        assertBroadcast(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist")).get(0), "ERROR",
                PlaylistStatus.ERROR_SAVING);

        manager.setCurrent.accept(album());
        final List<Intent> sent = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", null);
        assertEquals("saved.playlist", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(manager.saving.test(app));
        assertTrue(app.getFileStreamPath("saved.playlist").exists());
    }

    /** Runs the intent on an instance that a CANCEL reached first. */
    private List<Intent> runCancelled(Intent intent) {
        final IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager.type, intent).create();
        // The CANCEL goes through onStartCommand before handleIntent, so it is already in place
        // when the work starts.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Intent> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        manager.setCurrent.accept(album());
        // The save gives the cancelled load a real file to read, so a failure can come only from
        // the cancel.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "album.playlist"));
        manager.setCurrent.accept(null);

        final List<Intent> load = runCancelled(manager.loadIntent.apply(app, "album.playlist"));
        assertBroadcast(load.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
        // A cancelled load makes no playlist current.
        assertNull(manager.current.get());

        final Playlist playlist = album();
        manager.setCurrent.accept(playlist);
        final List<Intent> expand = runCancelled(expandIntent("album.playlist"));
        // A cancelled expand sends only one ERROR, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED,
        // and leaves the current playlist as it was.
        assertEquals(1, expand.size());
        assertBroadcast(expand.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        assertEquals(playlist, manager.current.get());
    }
}
