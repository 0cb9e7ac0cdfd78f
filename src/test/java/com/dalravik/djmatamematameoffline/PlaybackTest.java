/*
 * Tests track loading and playback in AudioService against Robolectric's ShadowMediaPlayer. setUp
 * builds a three-track playlist of remote URLs and registers each one with the shadow, so only
 * those sources can be prepared. A test starts playback with AudioService.play and Host.run, then
 * reads the service's player field to see what is playing. finishTrack advances the main looper
 * past the track length, so playback moves on to the next track.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        playlist = new Playlist("Playing");
        for (int i = 1; i <= 3; i++) {
            String url = "https://example.com/audio/" + i + ".mp3";
            playlist.items.add(new AudioItem(url, "Track " + i, "", "audio"));
            // Each URL gets a 1000 ms duration and no preparation delay; unregistered sources
            // cannot be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** What the loader answers for the item: the source, or the error code and message. */
    private String load(AudioItem item, AudioCacheMap cache) {
        // The answer is read right after TrackLoader.load returns, so the listener must be called
        // before then, or get(0) throws.
        final List<String> result = new ArrayList<>();
        TrackLoader.load(app, item, cache, new TrackLoader.AudioLoadListener() {
            @Override
            public void onLoaded(LoadedTrack track) {
                result.add(track.source);
            }

            @Override
            public void onError(String message, int code) {
                // Errors read as the code, a space and the message, e.g. "-3 " followed by the
                // message.
                result.add(code + " " + message);
            }
        });
        return result.get(0);
    }

    @Test
    public void theTrackLoaderFindsWhereAnItemPlaysFrom() throws Exception {
        AudioItem stream = playlist.items.get(0);
        File copy = new File(app.getFilesDir(), "copy.mp3");
        copy.createNewFile();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(stream.location, copy.getPath());
        // The copy's path is recorded but not yet marked downloaded, so the stream URL is still
        // the source.
        assertEquals(stream.location, load(stream, cache));
        cache.setDownloaded(stream.location, true);
        // Once marked downloaded, with the file present, the local copy is used.
        assertEquals(copy.getPath(), load(stream, cache));
        // A local path with no cache plays from itself.
        assertEquals(copy.getPath(), load(new AudioItem(copy.getPath(), "Local", "", "audio"), null));

        String missing = new File(app.getFilesDir(), "missing.mp3").getPath();
        // A local file that does not exist gives code -3 and a message naming the path.
        assertEquals("-3 " + app.getString(R.string.error_file_not_found, missing), load(new AudioItem(missing, "Gone", "", "audio"), null));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the active network, making the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("-1 " + app.getString(R.string.error_offline), load(stream, null));
        copy.delete();
        // With the copy deleted, the cache entry is not used, so the stream is needed and offline
        // gives -1.
        assertEquals("-1 " + app.getString(R.string.error_offline), load(stream, cache));
    }

    private MediaPlayer player() {
        // The live service's player, or null when nothing is playing.
        return ReflectionHelpers.getField(Host.service(AudioService.class), "player");
    }

    private DataSource playing() {
        MediaPlayer player = player();
        return (player == null) ? null : shadowOf(player).getDataSource();
    }

    private void play(int position) throws Exception {
        AudioItem item = playlist.items.get(position);
        AudioService.play(app, null, playlist, position, new LoadedTrack(item, item.location));
        Host.run();
    }

    private void finishTrack() {
        // 1100 ms passes the 1000 ms duration, so the track completes and the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsATrackThenTheNextUntilStopped() throws Exception {
        play(0);
        assertEquals(DataSource.toDataSource(playlist.items.get(0).location), playing());
        assertTrue(player().isPlaying());

        finishTrack();
        assertEquals(DataSource.toDataSource(playlist.items.get(1).location), playing());

        app.startService(new Intent(AudioService.ACTION_STOP, null, app, AudioService.class));
        Host.run();
        assertNull(playing());
    }

    @Test
    public void aTrackThatCannotPlayPlaysNothing() throws Exception {
        // This source is not registered with the shadow, so it cannot play and no player remains.
        AudioService.play(app, null, playlist, 0, new LoadedTrack(playlist.items.get(0), "https://example.com/unknown.mp3"));
        Host.run();
        assertNull(playing());
    }

    @Test
    public void aReloadedPlaylistReplacesIt() throws Exception {
        play(0);
        Playlist reloaded = new Playlist("Reloaded");
        // The same id marks the reload as the playing playlist; "Other" has another id and changes
        // nothing.
        reloaded.id = playlist.id;
        reloaded.items.add(playlist.items.get(0));
        reloaded.items.add(playlist.items.get(2));
        AudioService.onPlaylistLoaded(reloaded);
        AudioService.onPlaylistLoaded(new Playlist("Other"));
        finishTrack();
        // The reload dropped track 2, so after track 1 completes, the old third track plays.
        assertEquals(DataSource.toDataSource(playlist.items.get(2).location), playing());
    }
}
