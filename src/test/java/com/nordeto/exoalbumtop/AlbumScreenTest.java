/*
 * Checks, under Robolectric, that each of six album screens builds and reloads its track list and
 * shows a track's tags in a dialog after a tap. The parameterized runner makes one test instance
 * per Screen row, which supplies the activity class and two accessors for that screen's error
 * field and "shown" flag. Each test calls open(), which sets the activity up and runs the services
 * it started through Host, and close() destroys it afterwards. tap() clicks a row, checks that a
 * progress dialog is up, then waits until a further dialog or a toast arrives.
 */
package com.nordeto.exoalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.nordeto.exoalbumtop.Host.await;
import static com.nordeto.exoalbumtop.Host.runStartedServices;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /** One album screen, with the field its track callback keeps an error in and its "shown" flag. */
    static final class Screen {
        /**
         * Activity built for each run; its simple name also names the playlist file, and with its
         * first five characters dropped it names the album folder in track URLs.
         */
        final Class<? extends AudioActivity> type;
        /**
         * Reads the field holding a failed lookup's message, since each screen declares it under
         * its own name.
         */
        final Function<AudioActivity, String> error;
        /**
         * True while the tags dialog counts as shown; tests check that it turns false again after
         * dismissal.
         */
        final Predicate<AudioActivity> shown;

        Screen(Class<? extends AudioActivity> type, Function<AudioActivity, String> error,
                Predicate<AudioActivity> shown) {
            this.type = type;
            this.error = error;
            this.shown = shown;
        }

        @Override
        public String toString() {
            // Feeds the "{0}" run name in @Parameters, so each run is labelled by the activity's
            // simple name.
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The lambdas cast to the concrete class because the error and flag fields are read there,
        // not on AudioActivity.
        return Arrays.asList(new Object[][] {
                {new Screen(Audio471013.class, s -> ((Audio471013) s).trackErrorMessage,
                        s -> ((Audio471013) s).infoDialogPending)},
                {new Screen(Audio472452.class, s -> ((Audio472452) s).trackErrorMessage,
                        s -> ((Audio472452) s).infoDialogPending)},
                {new Screen(Audio472455.class, s -> ((Audio472455) s).lastErrorMessage,
                        s -> ((Audio472455) s).infoRequested)},
                {new Screen(Audio472457.class, s -> ((Audio472457) s).trackInfoError,
                        s -> ((Audio472457) s).trackInfoDialogShown)},
                {new Screen(Audio472459.class, s -> ((Audio472459) s).lastErrorMessage,
                        s -> ((Audio472459) s).showingInfo)},
                {new Screen(Audio472461.class, s -> ((Audio472461) s).lastErrorMessage,
                        s -> ((Audio472461) s).trackDetailsShown)},
        });
    }

    private final Screen screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced when the first test rebuilds the activity, so close() destroys whichever controller
     * is current.
     */
    private ActivityController<? extends AudioActivity> controller;
    private AudioActivity activity;

    public AlbumScreenTest(Screen screen) {
        this.screen = screen;
    }

    @After
    public void close() {
        controller.destroy();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume; runStartedServices then
        // runs the services it started, so the track list is filled before a test reads it.
        controller = Robolectric.buildActivity(screen.type).setup();
        activity = controller.get();
        runStartedServices();
    }

    private String url(int track) {
        // For Audio471013, substring(5) drops "Audio" to give "471013", so track 1 gives a path
        // ending in "/471013/01.mp3"; the fixed "0" gives two digits only for tracks 1 to 9.
        return "https://example.com/exoalbumtop/" + screen.type.getSimpleName().substring(5) + "/0" + track + ".mp3";
    }

    /** Taps a track and returns dialog 2's text once the lookup has ended, or null after a toast. */
    private String tap(int position) throws Exception {
        // Counts taken before the click, so the wait below reacts only to dialogs and toasts that
        // this tap causes.
        final int dialogs = ShadowDialog.getShownDialogs().size();
        final int toasts = ShadowToast.shownToastCount();
        shadowOf(activity.getListView()).performItemClick(position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // More than dialogs + 1 means a dialog beyond the progress dialog has been shown; a new
        // toast means the lookup failed.
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs + 1 || ShadowToast.shownToastCount() > toasts);
        assertNull(shadowOf(activity).getDialogById(3));
        // Null marks the toast path; otherwise the latest alert dialog's message holds the tags
        // text.
        return ShadowToast.shownToastCount() > toasts
                ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartBuildsTheAlbumAndLaterStartsLoadIt() throws Exception {
        open();
        final ListAdapter tracks = activity.getListView().getAdapter();
        assertEquals(2, tracks.getCount());
        assertEquals("Track 1", tracks.getItem(0));
        // The first start is expected to write "<simple name>.playlist" into the app's files.
        assertTrue(app.getFileStreamPath(screen.type.getSimpleName() + ".playlist").exists());

        controller.destroy();
        controller = Robolectric.buildActivity(screen.type).setup();
        activity = controller.get();
        // The second activity finds that file, so exactly one started service runs, and the list
        // shows the same tracks again.
        assertEquals(1, runStartedServices());
        assertEquals("Track 2", activity.getListView().getAdapter().getItem(1));
    }

    @Test
    public void tapOnATaggedTrackShowsItsTags() throws Exception {
        open();
        // Metadata is keyed by URL, so the retriever returns these values only for track 1.
        ShadowMediaMetadataRetriever.addMetadata(url(1), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(url(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(url(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(url(1), MediaMetadataRetriever.METADATA_KEY_GENRE, "The Genre");
        ShadowMediaMetadataRetriever.addMetadata(url(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final String info = tap(0);
        // The message is checked for the list title "Track 1", not for the tagged title "Tagged".
        assertTrue(info, info.contains("Track 1") && info.contains("The Artist") && info.contains("The Album")
                && info.contains(url(1)));
        // Audio472455 is exempt from the genre or year check and from the window title check.
        if (!(activity instanceof Audio472455)) {
            assertTrue(info, info.contains("The Genre") || info.contains("1999"));
            assertEquals("Track 1", activity.getTitle());
        }
        assertTrue(screen.shown.test(activity));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The flag is checked only after the main looper has handled the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.shown.test(activity));

        // The lookup ended, so the next tap looks up again.
        assertTrue(tap(1).contains(url(2)));
    }

    @Test
    public void tapOnAnUntaggedTrackShowsTitleAndUrl() throws Exception {
        open();
        // No metadata was added for track 2, so the text has only title and URL and must not
        // contain a literal "null" from an absent tag.
        final String info = tap(1);
        assertTrue(info, info.contains("Track 2") && info.contains(url(2)));
        assertFalse(info, info.contains("null"));
        assertTrue(screen.shown.test(activity));
    }

    @Test
    public void tapOnAnUnreadableTrackShowsAToast() throws Exception {
        open();
        // Makes the retriever throw for track 2's data source, sending the lookup down the error
        // path: toast, message kept in the screen's error field, flag left false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url(2)),
                new IllegalArgumentException("unreadable"));
        assertNull(tap(1));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("unreadable", screen.error.apply(activity));
        assertFalse(screen.shown.test(activity));

        // A failed lookup ends too: the next tap is taken.
        assertTrue(tap(0).contains(url(1)));
    }
}
