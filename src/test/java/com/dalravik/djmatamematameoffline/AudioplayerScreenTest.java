/*
 * Opens the player screens from the start screen under Robolectric and checks what a user sees:
 * track titles, the status line, dialogs and toasts, and the services behind them. setUp clears
 * AudioCacheService's static caches and the held playlist of every PlaylistManager class, so each
 * test opens a screen as on a first start. The static helpers open a screen, read its rows and
 * status, pick track-menu entries and read the track info dialog. Tests use these helpers, then
 * run or await Host before asserting.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A player screen as a user taps through it from the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {

    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Resets each manager's held playlist; the first test clears one the same way to make a
        // reopened screen read its saved playlist file.
        Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1597304338_053667db79_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1597304984_dff20d67ae_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens entry N of the start screen. */
    static Activity open(int entry) throws Exception {
        Activity start = StartScreenTest.launch();
        ListView list = start.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(entry);
        return Host.startNext(start);
    }

    /**
     * Row texts in display order; a downloaded track's row shows the track_offline form of its
     * title.
     */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (TextView row : Host.tracks(screen)) {
            titles.add(row.getText().toString());
        }
        return titles;
    }

    static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /** Long-presses row N and picks an entry of the track menu. */
    static void trackMenu(Activity screen, int row, int entry) throws Exception {
        // The long press opens the track menu, which is taken to be the newest AlertDialog.
        Host.tracks(screen).get(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu.getListView()).performItemClick(entry);
        Host.run();
    }

    /** The message of dialog 2, once the track info is shown. */
    static String trackInfo() throws Exception {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return (dialog instanceof AlertDialog) && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                        && (((AlertDialog) dialog).getListView() == null);
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Playlist playlist(Activity screen) {
        return ((AudioplayerActivity) screen).getCurrentPlaylist();
    }

    /**
     * The first open expands the tracks and writes Audioplayer_1597301585_ebcd1cc06f.playlist;
     * after the held playlist is cleared, reopening must read that file back, as the same id and
     * titles show.
     */
    @Test
    public void aScreenExpandsItsTracksFirstAndLoadsThemNextTime() throws Exception {
        Activity screen = open(0);
        assertEquals("[Screen 1 track 1, Screen 1 track 2]", titles(screen).toString());
        assertEquals("Player 1", playlist(screen).title);
        assertTrue(app.getFileStreamPath("Audioplayer_1597301585_ebcd1cc06f.playlist").exists());

        String id = playlist(screen).id;
        Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.setCurrentPlaylist(null);
        screen = open(0);
        assertEquals(id, playlist(screen).id);
        assertEquals("[Screen 1 track 1, Screen 1 track 2]", titles(screen).toString());
    }

    @Test
    public void theOtherPlainScreenShowsItsOwnTracks() throws Exception {
        Activity screen = open(3);
        assertEquals("Player 4", screen.getTitle());
        assertEquals("[Screen 4 track 1, Screen 4 track 2]", titles(screen).toString());
    }

    /**
     * Registers the tapped row's location with ShadowMediaPlayer so playback can start. It then
     * checks the status text and AudioService's player data source, that stop nulls the player,
     * and that a tap while offline shows error_offline.
     */
    @Test
    public void aTappedTrackPlaysUntilStopped() throws Exception {
        Activity screen = open(0);
        String location = playlist(screen).items.get(1).location;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(1000, 0));

        Host.tracks(screen).get(1).performClick();
        Host.run();
        assertEquals(app.getString(R.string.playing, "Screen 1 track 2"), status(screen));
        MediaPlayer player = ReflectionHelpers.getField(Host.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(location), shadowOf(player).getDataSource());

        screen.findViewById(R.id.stop).performClick();
        Host.run();
        assertNull(ReflectionHelpers.getField(Host.service(AudioService.class), "player"));
        assertEquals(app.getString(R.string.stopped), status(screen));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.tracks(screen).get(0).performClick();
        // Asserted without Host.run(), so the offline status must already be set during the click
        // itself.
        assertEquals(app.getString(R.string.error_offline), status(screen));
    }

    /**
     * Row 0 points at an existing empty file tagged with artist and genre, so its info lists only
     * those tags between title and location. Row 1 has no tags and shows title and location only.
     * An exception registered for the file makes the read fail, so only the
     * unable_to_get_track_info toast appears.
     */
    @Test
    public void trackInfoShowsTheTagsOrTheItemOrAToast() throws Exception {
        Activity screen = open(0);
        File file = new File(app.getFilesDir(), "tagged.mp3");
        file.createNewFile();
        playlist(screen).items.get(0).location = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Mata");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");

        trackMenu(screen, 0, 0);
        assertEquals("Title: Screen 1 track 1\nArtist: DJ Mata\nGenre: Dance\nLocation: " + file.getPath(), trackInfo());

        trackMenu(screen, 1, 0);
        assertEquals("Title: Screen 1 track 2\nLocation: " + playlist(screen).items.get(1).location, trackInfo());

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException("unreadable"));
        trackMenu(screen, 0, 0);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * As used here, menu entry 1 downloads, 3 deletes and 2 cancels. Downloading one.mp3 turns row
     * 0 into its offline title, and deleting it brings back the plain title and clears the cache.
     * Cancelling slow.mp3 while it is DOWNLOADING leaves it CANCELLED.
     */
    @Test
    public void theTrackMenuDownloadsCancelsAndDeletesTheOfflineCopy() throws Exception {
        final Activity screen = open(0);
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        final String one = server.url("/audio/one.mp3");
        playlist(screen).items.get(0).location = one;
        final String slow = server.url("/slow/slow.mp3");
        playlist(screen).items.get(1).location = slow;

        trackMenu(screen, 0, 1);
        assertEquals(app.getString(R.string.track_offline, "Screen 1 track 1"), titles(screen).get(0));

        trackMenu(screen, 0, 3);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(screen).get(0).equals("Screen 1 track 1");
            }
        });
        assertTrue(!cache.isCached(one));

        // The menu is driven directly instead of through trackMenu, so no Host.run() follows the
        // click before DOWNLOADING is awaited.
        Host.tracks(screen).get(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(slow).status == CacheItem.CacheItemStatus.DOWNLOADING;
            }
        });
        // The cancel goes out before server.release(), so it reaches a download that is still
        // running.
        Host.tracks(screen).get(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        Host.deliver();
        server.release();
        Host.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(slow).status);
    }
}
