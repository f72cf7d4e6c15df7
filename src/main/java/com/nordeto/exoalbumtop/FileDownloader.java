/*
 * Fetches a file over HTTP into a local path as an IntentService, so requests run one after
 * another on its worker thread. onStartCommand records cancellations on the main thread in
 * cancelledAt. onHandleIntent checks that map before it starts and before each buffer read, so a
 * cancel reaches both queued and running requests. Each outcome goes out as a local broadcast
 * whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.nordeto.exoalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that carry every extra of the request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.nordeto.exoalbumtop.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.nordeto.exoalbumtop.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.nordeto.exoalbumtop.extra.";

    /**
     * The TIMESTAMP of the last CANCEL for each URI; a download requested no later than that is
     * cancelled, whether it is queued or running.
     */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is taken here, on the main thread, so it reaches a download that onHandleIntent is
     * running; the queued CANCEL then does nothing there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which cancels every request
                // for that URI, even ones queued later, until another CANCEL for the URI replaces
                // the entry.
                cancelledAt.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request) {
        final Long at = cancelledAt.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded CANCEL for its URI cancels it.
        // Example: a CANCEL stamped 1000 cancels requests stamped 900 or 1000 but not 1001.
        return at != null && request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L) <= at;
    }

    private void broadcast(final Intent request, final String name) {
        broadcast(new Intent(BROADCAST_PREFIX + name).putExtras(request));
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final Intent request, final String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtras(request)
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        final File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Without OVERWRITE, an existing target is left as it is and the request ends in ERROR
        // before any connection is opened.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + target);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        // This is set just before the target is opened for writing. The catch deletes the target
        // only then, so a file that existed before an early failure is kept.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200–299 ends the request in ERROR, and the body is not read.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            final long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            // The result of mkdirs is not checked. If the folder is still missing,
            // FileOutputStream throws, and the catch reports that as ERROR.
            target.getParentFile().mkdirs();
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[65536];
                // Cancellation is checked before each read, so a running download stops within one
                // 64 KiB buffer after the CANCEL is recorded.
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    final long now = System.currentTimeMillis();
                    // Because lastProgress starts at 0, the first chunk always reports; after
                    // that, reports come at least 500 ms apart. The final bytes may go unreported,
                    // and DOWNLOADED or CANCELLED follows instead.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcast(new Intent(BROADCAST_PREFIX + "PROGRESS").putExtras(intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            // The loop also ends on cancellation, so the check is made again. A cancelled
            // download's partial file is deleted and CANCELLED is sent instead of DOWNLOADED.
            if (isCancelled(intent)) {
                target.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (final IOException e) {
            if (writing) {
                target.delete();
            }
            // The message is the exception's toString: its class name, plus its message when it
            // has one.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
