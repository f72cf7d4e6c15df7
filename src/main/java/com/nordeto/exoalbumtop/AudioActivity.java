package com.nordeto.exoalbumtop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the album's tracks come from its playlist manager (loaded, or
 * built from the track arrays and saved on first start), and a tap on a track looks up its tags
 * and shows them in dialog 2, with dialog 3 as progress meanwhile.
 */
abstract class AudioActivity extends ListActivity {
    private static final String EXTRA_PREFIX = "com.nordeto.exoalbumtop.PlaylistManager.extra.";

    private final String album;
    private final Class<? extends IntentService> manager;
    private final int[] trackArrays;
    private final List<AudioItem> tracks = new ArrayList<>();
    // A tap's lookup is running; other taps are ignored until it ends
    private boolean lookingUp;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                setPlaylist(new Playlist("Audio" + album, getTitle().toString()));
                startService(new Intent(prefix() + "action.EXPAND", null, AudioActivity.this, manager)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3])
                        .putExtra(EXTRA_PREFIX + "FILENAME", filename())
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                showTracks(currentPlaylist());
            }
        }
    };

    /**
     * @param trackArrays the array resources of the album's track files, titles, descriptions and
     *                    track types
     */
    AudioActivity(final String album, final Class<? extends IntentService> manager, final int... trackArrays) {
        this.album = album;
        this.manager = manager;
        this.trackArrays = trackArrays;
    }

    /** The playlist manager's own load intent. */
    abstract Intent loadIntent(String filename);

    /** The playlist manager's own static getter. */
    abstract Playlist currentPlaylist();

    /** The playlist manager's own static setter. */
    abstract void setPlaylist(Playlist playlist);

    /** The screen's own callback for a track lookup. */
    abstract TrackCallback trackCallback(AudioItem item);

    /** Dialog 2's text, from the screen's fields. */
    abstract String infoMessage();

    /** Dialog 2 was dismissed: the screen's "shown" flag goes back to false. */
    abstract void infoDialogDismissed();

    private String prefix() {
        return "com.nordeto.exoalbumtop.Audio" + album + ".PlaylistManager.";
    }

    private String filename() {
        return "Audio" + album + ".playlist";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(prefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix() + "broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(filename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks(final Playlist playlist) {
        tracks.clear();
        final List<String> titles = new ArrayList<>();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (final AudioItem track : tracks) {
                titles.add(track.title);
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        if (lookingUp) {
            return;
        }
        lookingUp = true;
        showDialog(3);
        final AudioItem item = tracks.get(position);
        TrackFetcher.fetch(item, trackCallback(item));
    }

    /**
     * Ends the lookup that a tap began.
     */
    final void onTrackInfoLookupFinished() {
        lookingUp = false;
    }

    /**
     * Removes dialog 2, so that showDialog(2) builds it again from the screen's new fields.
     */
    final void prepareInfoDialog() {
        removeDialog(2);
    }

    /**
     * Shows a lookup's result on the UI thread: no result, a track without tags, or its tags.
     */
    final void showResult(final TrackResult result, final Runnable failed, final Runnable untagged,
            final TrackInfoCallback tagged) {
        runOnUiThread(() -> {
            if (result == null) {
                onTrackInfoLookupFinished();
                failed.run();
            } else if (result.info == null) {
                untagged.run();
            } else {
                tagged.onTrackInfo(result.info);
            }
        });
    }

    /**
     * One "label: value" line for each label resource and value.
     */
    final String info(final int[] labels, final String... values) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            text.append(getString(labels[i])).append(": ").append(values[i] != null ? values[i] : "").append('\n');
        }
        return text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track));
            progress.setCancelable(false);
            return progress;
        } else if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> infoDialogDismissed());
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
