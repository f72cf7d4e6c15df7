/*
 * Exercises AudioCacheService against a local HTTP server: downloads into the cache, cancellation,
 * failures, deletion, and the saving, switching, loading and merging of cache lists. Commands go
 * straight to onStartCommand. The intent services it starts are run by Host.runStartedServices,
 * or, for FileDownloader, on a thread of their own, so a test can act while bytes are still
 * arriving. A local receiver records every status broadcast, and sent() and last() read that
 * record. The server sends a 1000-byte first chunk, holds "slow" paths on the release latch,
 * answers 404 for "missing" paths and labels ".html" as text/html.
 */
package com.nordeto.exoalbumtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.nordeto.exoalbumtop.Host.await;
import static com.nordeto.exoalbumtop.Host.buildIntentService;
import static com.nordeto.exoalbumtop.Host.runStartedServices;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.nordeto.exoalbumtop.extra.";
    static final String BROADCAST = "com.nordeto.exoalbumtop.AudioCache.broadcast.";
    /**
     * 200,000 bytes; start() fills each one with the low byte of its index, so a cached copy can
     * be compared byte for byte.
     */
    static final byte[] AUDIO = new byte[200_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One-shot latch: counting it down lets a held "slow" response send the rest of its body;
     * stop() also counts it down, so no server handler stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which uri() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Every path other than ".html" is served as audio/mpeg, including the 404 answers.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length is the whole of AUDIO even while the body is held, and the
                // notification's progress maximum is checked against it.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 1000 bytes are flushed before any hold, so a slow download already
                    // has a partial file and progress above zero while it waits.
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    if (path.contains("slow")) {
                        // Waits at most 10 seconds, so a test that never releases the latch still
                        // ends.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await() cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();

        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS_CHANGE is recorded too, but sent() leaves it out; last() still finds it.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is called; tests send commands through onStartCommand themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(String action) {
        return new Intent("com.nordeto.exoalbumtop.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void download(String uri) {
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
    }

    /**
     * Strips the prefix, so an action of BROADCAST + "DOWNLOADED" becomes "DOWNLOADED", then
     * empties the record, so the next call sees only newer broadcasts.
     */
    private List<String> sent() {
        final List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                names.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        broadcasts.clear();
        return names;
    }

    /**
     * Returns the latest intent with that name, or null if none; unlike sent() it leaves the
     * record as it is.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the download that was started on a thread of its own, as the downloader's worker. */
    private Thread downloadInBackground() {
        // The next started service is the one the DOWNLOAD command queued; the instance is kept in
        // downloader so a later CANCEL can be passed to it through onStartCommand while the worker
        // thread runs.
        final Intent request = shadowOf(app).getNextStartedService();
        downloader = (FileDownloader) buildIntentService(request).create().get();
        final Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        return worker;
    }

    @Test
    public void downloadCachesTheFileOnceAndAutoplays() throws Exception {
        final String uri = uri("slow/song.mp3");
        // Expected to be the first broadcast the app sends once the download ends with autoplay
        // set.
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // Straight after the command the item is only QUEUED and the service is still in the
        // foreground.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(uri).status);
        assertFalse(shadowOf(service).isForegroundStopped());
        final Thread worker = downloadInBackground();
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Progress can rise above zero here only because the server has flushed its first 1000
        // bytes and is holding the rest.
        await(() -> notifications.getNotification(R.id.audio_download_notification) != null && notifications
                .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(AUDIO.length, notifications.getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Releasing the server lets the body finish; the join waits at most 10 seconds and idle()
        // delivers the broadcasts posted to the main thread.
        release.countDown();
        worker.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();

        final Intent downloaded = last("DOWNLOADED");
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), sent());
        final String path = service.getCachePath(uri);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The cached file takes the URI's last path segment, "song.mp3", in the directory
        // AudioCacheMap reports.
        assertEquals(new File(new AudioCacheMap(null).getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        download(uri);
        // A DOWNLOAD for a URI already cached starts no service and only broadcasts
        // ALREADY_IN_CACHE.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), sent());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same name for another URI is numbered.
        download(uri("song.mp3"));
        runStartedServices();
        // Example: "slow/song.mp3" already holds "song.mp3", so the root "song.mp3" is stored as
        // "song-1.mp3" in the same directory.
        assertEquals(new File(new File(path).getParent(), "song-1.mp3").getPath(), service.getCachePath(uri("song.mp3")));
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        final String queued = uri("queued.mp3");
        download(queued);
        final Intent queuedDownload = shadowOf(app).getNextStartedService();
        service.cancelDownload(queued);
        final IntentServiceController<? extends IntentService> first = buildIntentService(queuedDownload).create();
        // The CANCEL reaches the downloader instance through onStartCommand before handleIntent
        // runs, so the download is cancelled while still queued and leaves no file.
        first.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        first.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(queued).status);
        assertFalse(new File(service.getCachePath(queued)).exists());

        final String slow = uri("slow.mp3");
        download(slow);
        final Thread worker = downloadInBackground();
        final File partial = new File(service.getCachePath(slow));
        // Waits until partial bytes are on disk, so the cancel below hits a download already
        // running.
        await(() -> partial.length() > 0);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, service.getCacheItem(slow).status);
        service.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server is released only after the cancel, so the worker can end; the partial file
        // must then be gone and the item CANCELLED.
        release.countDown();
        worker.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(partial.exists());
        assertFalse(service.isCached(slow));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() {
        // "missing.mp3" gets a 404 and "page.html" a text/html type; each error message must name
        // its cause and the FILE extra must carry the URI.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            final String uri = uri(name);
            download(uri);
            runStartedServices();
            final Intent error = last("ERROR");
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(uri).status);
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"),
                    error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
            assertFalse(service.isCached(uri));
            // Cleared so that last("ERROR") in the next round reads only that round's broadcast.
            broadcasts.clear();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = uri("delete.mp3");
        download(uri);
        runStartedServices();
        final File file = new File(service.getCachePath(uri));
        broadcasts.clear();

        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        // DELETE ends asynchronously, hence the wait; afterwards the item goes back to READY.
        await(() -> !service.isCached(uri));
        assertFalse(file.exists());
        assertEquals(List.of("DELETED"), sent());
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(uri).status);

        // A file already gone only resets the item.
        service.setItemFlag(uri, true);
        // With the flag set but the file already deleted, deleteCachedFile still returns true and
        // clears the cached state without any broadcast.
        assertTrue(service.deleteCachedFile(uri));
        assertFalse(service.isCached(uri));
        assertEquals(List.of(), sent());
    }

    @Test
    public void listsAreSavedSwitchedAndLoaded() throws Exception {
        final String uri = uri("listed.mp3");
        service.switchCache("list-one");
        runStartedServices();
        // Switching to a list with no saved file sends one ERROR broadcast and nothing else.
        assertEquals(List.of("ERROR"), sent());

        download(uri);
        runStartedServices();
        // The last download saved the changed list.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), sent());
        // A download already cached starts none, so the end of the next one still saves the list.
        download(uri);
        download(uri("listed-too.mp3"));
        runStartedServices();
        assertEquals(List.of("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "SAVED"), sent());
        assertTrue(shadowOf(service).isForegroundStopped());
        // With nothing changed since the last save, ONLY_IF_CHANGED starts no save service.
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        service.onStartCommand(command("SAVE_CACHE"), 0, 3);
        runStartedServices();
        // An unconditional save writes the current list, and SAVED carries the list's name in
        // FILENAME.
        assertEquals("list-one", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        broadcasts.clear();

        service.switchCache("list-two");
        runStartedServices();
        // The item downloaded under list-one is not in list-two.
        assertFalse(service.hasItem(uri));
        // As in a new process, no map is held: the list is read from its file.
        AudioCacheService.putCacheMap("list-one", null);
        service.switchCache("list-one");
        runStartedServices();
        assertTrue(sent().contains("LOADED"));
        assertTrue(service.isCached(uri));
        // The path read back from the file is the same cache file as before.
        assertEquals(new File(new AudioCacheMap(null).getDirectory(), "listed.mp3").getPath(), service.getCachePath(uri));

        // LOAD_CACHE reloads the current list and reports only LOADED.
        service.onStartCommand(command("LOAD_CACHE"), 0, 4);
        runStartedServices();
        assertEquals(List.of("LOADED"), sent());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherList() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("merged", "/music/merged.mp3");
        other.setFlag("merged", true);
        // Written into the app's files under the name that mergeAndDeleteCache is then given.
        other.save(app, "list-merged");
        service.switchCache("list-main");
        runStartedServices();

        service.mergeAndDeleteCache("list-merged");
        runStartedServices();
        assertTrue(service.isCached("merged"));
        assertEquals("/music/merged.mp3", service.getCachePath("merged"));
        // The list file is removed asynchronously, hence the wait; the map held under that name is
        // dropped as well.
        await(() -> !app.getFileStreamPath("list-merged").exists());
        assertNull(AudioCacheService.getCacheMap("list-merged"));

        service.mergeAndDeleteCache("list-merged");
        // A second merge of the now removed list starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherListIsRecordedInIt() throws Exception {
        final String uri = uri("elsewhere.mp3");
        service.switchCache("list-first");
        runStartedServices();
        download(uri);
        service.switchCache("list-second");
        runStartedServices();

        assertTrue(sent().contains("DOWNLOADED"));
        // The download began under list-first, so it is recorded there and not in list-second,
        // which is current when it ends.
        assertFalse(service.hasItem(uri));
        // Dropping the held map makes load() read list-first from its file.
        AudioCacheService.putCacheMap("list-first", null);
        final AudioCacheMap first = AudioCacheMap.load(app, "list-first");
        assertTrue(first.isCached(uri));
        assertTrue(new File(first.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Downloads started here that are cancelled or fail after the switch end too.
        service.switchCache("list-first");
        runStartedServices();
        final String queued = uri("queued.mp3");
        download(queued);
        // The queued download is taken before the cancel so that the CANCEL can be handed to its
        // instance ahead of handleIntent.
        final Intent queuedDownload = shadowOf(app).getNextStartedService();
        service.cancelDownload(queued);
        final Intent cancel = shadowOf(app).getNextStartedService();
        download(uri("missing.mp3"));
        // The switch comes before either download runs; runStartedServices below runs the
        // missing.mp3 download and any other started work.
        service.switchCache("list-second");
        final IntentServiceController<? extends IntentService> cancelled = buildIntentService(queuedDownload).create();
        cancelled.get().onStartCommand(cancel, 0, 2);
        cancelled.handleIntent();
        runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());
        download(queued);
        download(uri("missing.mp3"));
        // Both start again, and the end of the last saves the list.
        assertEquals(3, runStartedServices());
    }

    @Test
    public void boundControllerSetsItemsAndReportsStatus() {
        // onBind returns a binder whose getService() gives the AudioCacheController view of the
        // service; the cast is unchecked.
        final AudioCacheController controller = ((AudioCacheServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        assertFalse(controller.hasItem("key"));
        // An unknown key gives an empty path, not null.
        assertEquals("", controller.getCachePath("key"));
        // Setting a status on an unknown key creates the item, and the flag set next makes it
        // count as cached.
        controller.setItemStatus("key", CacheItem.CacheItemStatus.QUEUED);
        controller.setItemFlag("key", true);
        controller.setItemProgress("key", 40);
        assertTrue(controller.hasItem("key"));
        assertTrue(controller.isCached("key"));
        assertEquals(40, controller.getCacheItem("key").progress);
        // STATUS_CHANGE reaches the receiver only after the main looper runs, and carries the
        // status as its enum name.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent change = last("STATUS_CHANGE");
        assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    }
}
