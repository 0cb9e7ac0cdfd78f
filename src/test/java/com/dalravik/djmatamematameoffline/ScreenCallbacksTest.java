/*
 * Runs the same three checks against three player screens opened from the start screen, each run
 * given the screen's expected title, its position in the start list and the tag line its track
 * info should show. setUp first clears the shared playlist holders, and then each test opens a
 * fresh screen through the AudioplayerScreenTest helpers. The checks cover the track info built
 * from tagged metadata, the status shown when a track cannot load offline, and two fallbacks: an
 * item whose info holds only title and location, and a file whose metadata read throws.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The three screens that run their own callbacks, each opened from the start screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCallbacksTest {

    /**
     * name = "{0}" labels each run with its title, so a failing run names its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is title, start-list entry and expected tag line: Player 2 at entry 1 shows the
        // year, while Player 3 at entry 2 and Player 5 at entry 4 show the genre, all read from
        // the same tagged file.
        return Arrays.asList(new Object[][]{
                {"Player 2", 1, "Year: 2020"}, {"Player 3", 2, "Genre: Dance"}, {"Player 5", 4, "Genre: Dance"}});
    }

    private final String title;
    private final int entry;
    private final String tagLine;
    private Application app;

    public ScreenCallbacksTest(String title, int entry, String tagLine) {
        this.title = title;
        this.entry = entry;
        this.tagLine = tagLine;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // All three holders are set through static calls, so they are reset before every run;
        // otherwise a playlist left by one parameter run could be seen by the next.
        Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597304984_dff20d67ae_PlaylistManager.setLoadedPlaylist(null);
    }

    /**
     * Creates an empty file in the app's files directory and points the screen's first playlist
     * item at it. It then registers artist, genre and year for that path with the metadata shadow,
     * so tags can be read without real audio. It must be called after the screen is open, because
     * it edits that screen's playlist.
     */
    private File taggedFile(Activity screen) throws Exception {
        File file = new File(app.getFilesDir(), "tagged.mp3");
        file.createNewFile();
        AudioplayerScreenTest.playlist(screen).items.get(0).location = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Mata");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        return file;
    }

    @Test
    public void trackInfoShowsTheScreensFields() throws Exception {
        Activity screen = AudioplayerScreenTest.open(entry);
        assertEquals(title, screen.getTitle());
        // substring(7) drops the "Player " prefix and keeps the number, so "Player 3" gives "3",
        // which the expected track titles reuse.
        String number = title.substring(7);
        assertEquals("[Screen " + number + " track 1, Screen " + number + " track 2]", AudioplayerScreenTest.titles(screen).toString());
        File file = taggedFile(screen);

        // Asks for the first item's track info through its menu; the expected text lists title,
        // artist, this screen's tag line and location in that order.
        AudioplayerScreenTest.trackMenu(screen, 0, 0);

        assertEquals("Title: Screen " + number + " track 1\nArtist: DJ Mata\n" + tagLine + "\nLocation: " + file.getPath(),
                AudioplayerScreenTest.trackInfo());
    }

    @Test
    public void aTrackThatCannotLoadShowsItsError() throws Exception {
        Activity screen = AudioplayerScreenTest.open(entry);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so clicking item 1 is expected to
        // show the offline error string as the screen's status.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Host.tracks(screen).get(1).performClick();

        assertEquals(app.getString(R.string.error_offline), AudioplayerScreenTest.status(screen));
    }

    @Test
    public void anItemWithoutAFileShowsAloneAndAnUnreadableFileGivesTheToast() throws Exception {
        Activity screen = AudioplayerScreenTest.open(entry);
        // No metadata is registered for item 1, so its info is expected to hold only its title and
        // the location read here.
        String location = AudioplayerScreenTest.playlist(screen).items.get(1).location;
        AudioplayerScreenTest.trackMenu(screen, 1, 0);
        assertEquals("Title: " + AudioplayerScreenTest.playlist(screen).items.get(1).title + "\nLocation: " + location,
                AudioplayerScreenTest.trackInfo());

        File file = taggedFile(screen);
        // Registering an exception for the same data source makes the retriever throw for this
        // path, so asking for item 0's info is expected to end in the unable-to-get-track-info
        // toast instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException("unreadable"));
        AudioplayerScreenTest.trackMenu(screen, 0, 0);
        // Host.await polls until any toast exists, since the toast is not there right after the
        // menu call returns, and only then is its text compared.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
