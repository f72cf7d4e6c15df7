package com.nordeto.exoalbumtop;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache list, by audio URI. The list is saved as the app's private file of its
 * name: JSON of URI to path and flag.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Told when {@link #setPath} deletes the file that an item had cached before.
     */
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(final String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(final String key) {
        return getItem(key).flag;
    }

    String getPath(final String key) {
        return getItem(key).path;
    }

    CacheItem.CacheItemStatus getStatus(final String key) {
        return getItem(key).status;
    }

    private CacheItem item(final String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setFlag(final String key, final boolean flag) {
        item(key).flag = flag;
    }

    void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    /**
     * An item cached at another path loses that file, and is not cached until its new download
     * ends.
     */
    void setPath(final String key, final String path) {
        final CacheItem item = item(key);
        final String oldPath = item.path;
        if (item.flag && oldPath.length() > 0 && !oldPath.equals(path)) {
            final boolean deleted = new File(oldPath).delete();
            item.flag = false;
            if (deleteListener != null) {
                deleteListener.onDelete(key, oldPath, deleted);
            }
        }
        item.path = path;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "exoalbumtop")
                .getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the URI's last segment, numbered when that name is
     * taken on disk or by another item, as in song.mp3, song-1.mp3, song-2.mp3.
     */
    String createPath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isTaken(key, file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(final String key, final String path) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each item of the other map whose key is missing here or not cached here.
     */
    void mergeFrom(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!isCached(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void save(final Context context, final String fileName) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                json.put(entry.getKey(), new JSONObject().put("path", entry.getValue().path)
                        .put("flag", entry.getValue().flag));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @throws java.io.FileNotFoundException when the list has no file
     * @throws IOException when it can't be read or parsed
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, n);
            }
            final JSONObject json = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final CacheItem item = new CacheItem();
                item.path = json.getJSONObject(key).getString("path");
                item.flag = json.getJSONObject(key).getBoolean("flag");
                map.items.put(key, item);
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
