/*
 * Plays one track through a MediaPlayer and, when it ends, loads and plays the next item of the
 * same playlist. Callers hand over the cache, playlist and position through static fields set by
 * play before the service is started. Reloaded or expanded copies of the playlist with the same id
 * replace it while it plays, so advancing uses the newest items.
 */
package com.dalravik.djmatamematameoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a loaded track, then the next items of the playlist it came from.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.dalravik.djmatamematameoffline.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.dalravik.djmatamematameoffline.AudioService.action.STOP";
    private static final String EXTRA_SOURCE = "com.dalravik.djmatamematameoffline.AudioService.extra.SOURCE";

    /**
     * Static so onCompletion in the running service sees what play stored; they are overwritten by
     * every play call.
     */
    private static AudioCacheMap cache;
    /**
     * volatile so a replacement set from another thread is seen here; readers copy it into a local
     * once and use that copy.
     */
    private static volatile Playlist playlist;
    private static int position;

    private MediaPlayer player;

    /**
     * Plays the track, which is item position of the playlist.
     */
    static void play(Context context, AudioCacheMap cache, Playlist playlist, int position, LoadedTrack track) {
        // Set before startService so the fields are ready when the PLAY intent is handled.
        AudioService.cache = cache;
        AudioService.playlist = playlist;
        AudioService.position = position;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_SOURCE, track.source));
    }

    /**
     * A reloaded copy of the playlist being played replaces it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        Playlist playing = playlist;
        if ((loaded != null) && (playing != null) && loaded.id.equals(playing.id)) {
            playlist = loaded;
        }
    }

    /**
     * An expanded copy (same id) of the playlist being played replaces it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Everything but PLAY, including ACTION_STOP and a null intent, releases the player and
        // stops the service.
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            start(intent.getStringExtra(EXTRA_SOURCE));
        } else {
            stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void start(String source) {
        // Releasing any earlier player first keeps at most one track playing.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
        final Playlist playing = playlist;
        // With three items and position 2, 2 + 1 < 3 fails, so playback ends after the last item;
        // a load error is ignored and also ends playback.
        if ((playing != null) && (position + 1 < playing.items.size())) {
            position++;
            TrackLoader.load(this, playing.items.get(position), cache, new TrackLoader.AudioLoadListener() {
                @Override
                public void onLoaded(LoadedTrack track) {
                    start(track.source);
                }

                @Override
                public void onError(String message, int code) {
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
