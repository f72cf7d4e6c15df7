/*
 * Holds an album playlist and two helpers that produce one. PlaylistLoader reads a playlist and
 * its save time from an app-private JSON file, or writes the playlist it holds to such a file.
 * PlaylistExpander takes an id, title, metadata and tracks given as parallel arrays and builds a
 * new Playlist from them. Each helper keeps a volatile state, moves from PENDING to RUNNING when
 * work starts, and stops its loop once another thread sets CANCELLED.
 */
package com.nordeto.exoalbumtop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's playlist: its id, title and metadata, and its tracks.
 */
public class Playlist {
    final String id;
    final String title;
    String creator;
    String info;
    String annotation;
    String image;
    final List<AudioItem> tracks;

    Playlist(final String id, final String title) {
        // This gives an immutable empty track list. The private constructor is the only way to get
        // tracks, and only the loader and expander call it.
        this(id, title, Collections.<AudioItem>emptyList());
    }

    private Playlist(final String id, final String title, final List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
    }

    private static String text(final JSONObject json, final String key) {
        // A key that is missing or holds JSON null yields null, and other values come back as
        // their string form. Android's JSONObject.put with a null value leaves the key out, so a
        // null field written by save reads back as null.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Reads a playlist from an app-private file ({@link #open}) or writes one to it
     * ({@link #save}), as JSON with the time it was saved.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * This is package-visible and volatile, so another thread can set CANCELLED while open is
         * running.
         */
        volatile State state = State.PENDING;
        // When the file that was opened was saved, in ms
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        void open(final Context context, final String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a loader that is already CANCELLED stays so. It
            // reads at most one buffer, stores nothing, and returns without parsing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            // An IOException from opening or reading passes to the caller with the state left at
            // RUNNING. Only malformed JSON sets FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
                    content.write(buffer, 0, n);
                }
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
                // "tracks", "id" and "timestamp" are required, because the getters here throw when
                // they are missing. Title, the metadata fields and the track fields may be absent
                // and then read as null.
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(text(item, "title"), text(item, "url"),
                            text(item, "description"), text(item, "type")));
                }
                final Playlist read = new Playlist(json.getString("id"), text(json, "title"), tracks);
                read.creator = text(json, "creator");
                read.info = text(json, "info");
                read.annotation = text(json, "annotation");
                read.image = text(json, "image");
                // This is the time in ms at which save wrote the file.
                timestamp = json.getLong("timestamp");
                // The playlist and FINISHED are set only after every field has parsed, so a FAILED
                // loader keeps whatever playlist it held before.
                playlist = read;
                state = State.FINISHED;
            } catch (final JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * @return the playlist that {@link #open} read
         */
        Playlist load(final Context context) {
            // This returns null unless open has finished or the loader was built with a playlist.
            return playlist;
        }

        /**
         * This needs a playlist, from the constructor or from a finished open. The time written is
         * the current clock, not the timestamp field.
         */
        void save(final Context context, final String filename) throws IOException {
            final JSONObject json;
            try {
                final JSONArray items = new JSONArray();
                for (final AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("url", track.url)
                            .put("description", track.description).put("type", track.type));
                }
                json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("creator", playlist.creator)
                        .put("info", playlist.info)
                        .put("annotation", playlist.annotation)
                        .put("image", playlist.image)
                        .put("tracks", items);
            } catch (final JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Builds a new playlist from an existing one's id, title and metadata plus tracks read from
     * the album's resources.
     */
    static class PlaylistExpander {
        private final String id;
        String title;
        String creator;
        String info;
        String annotation;
        String image;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * This uses PlaylistLoader's states, but only PENDING, RUNNING, FINISHED and CANCELLED are
         * ever set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            // Repeated calls append to the same track list. The four arrays are read at the same
            // index up to files.length, so each must be at least that long.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // A cancel from another thread stops the adding at the next track and keeps the tracks
            // added before it.
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            // The tracks are copied, so later addTracks calls do not change a playlist already
            // built. A cancelled expander still builds from the tracks added so far and stays
            // CANCELLED. Without any addTracks call, it stays PENDING.
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(tracks));
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.FINISHED;
            }
            return playlist;
        }
    }
}
