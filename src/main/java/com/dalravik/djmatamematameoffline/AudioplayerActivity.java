/*
 * A base player screen that lists its playlist's tracks, plays the one tapped and offers info,
 * download, cancel and delete for a long-pressed one. Subclasses supply the playlist service (load
 * intent and action prefix), the current playlist and the resource arrays of their tracks.
 * onCreate starts and binds AudioCacheService, registers the two local broadcast receivers, then
 * asks the playlist service to load the saved playlist; a PLAYLIST_NOT_LOADED answer makes the
 * screen build it from its arrays instead. Cache and playlist files are named after the concrete
 * class, so each screen keeps its own.
 */
package com.dalravik.djmatamematameoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A player screen: lists its playlist's tracks, plays a tapped one, and offers track info and the
 * offline copy of a track on a long press. Each screen names its own playlist service and tracks.
 */
public abstract class AudioplayerActivity extends Activity {

    /**
     * Prefix of the playlist service's extras; the same prefix is used for all the EXPAND extras.
     */
    private static final String EXTRA = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.";
    /**
     * Prefix of the actions that AudioCacheService is started with and that its broadcasts carry.
     */
    private static final String CACHE = "com.dalravik.djmatamematameoffline.AudioCache.";

    /**
     * The labels of the track info lines: title, artist, album, genre, comment and location.
     */
    static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_genre, R.string.info_comment, R.string.info_location};

    /**
     * The values that updateTrackInfo joins into trackInfoText; empty ones are left out.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoLocation = "";
    boolean trackInfoDialogShowing;
    /**
     * Checked and cleared by takeLoadError right after TrackLoader.load returns in play, so only
     * an error stored by then reaches the status line.
     */
    String lastLoadError;

    /**
     * The message of dialog 2, made by the screen's track info update.
     */
    String trackInfoText = "";

    /**
     * At most one lookup thread is kept; starting a new one interrupts the earlier one first.
     */
    private Thread trackInfoLookup;
    private String status = "";
    private TextView statusView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, the service is pointed at this screen's cache file, then the list is
            // redrawn so offline marks reflect that cache.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectCache(getCacheFileName());
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The menu's cache actions and the offline marks check for null, so they do nothing
            // until the service is bound again.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The subclass prefix is cut off, so the same comparisons serve every screen; only
            // actions registered in onCreate arrive here.
            String action = intent.getAction().substring(getActionPrefix().length());
            if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist yet, so one is built from the screen's resource arrays.
                expandPlaylist();
            } else if (action.equals("broadcast.ERROR")) {
                Toast.makeText(AudioplayerActivity.this,
                        getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")), Toast.LENGTH_LONG).show();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED just redraw the list.
                refreshControls();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CACHE + "broadcast.ERROR")) {
                String message = intent.getStringExtra("com.dalravik.djmatamematameoffline.extra.ERROR_MESSAGE");
                // An ERROR broadcast with a missing or empty message shows nothing.
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // DOWNLOADED and DELETED redraw the list so each track's offline mark is current.
                refreshControls();
            }
        }
    };

    /** The load intent of the screen's playlist service. */
    abstract Intent createLoadIntent(String fileName);

    /** The action prefix of the screen's playlist service. */
    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The ids of the screen's files, titles, descriptions and types arrays. */
    abstract int[] getTrackArrays();

    TrackLoader.AudioLoadListener createLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerActivity_TrackInfoCallback(this, item);
    }

    Runnable createShowItemRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    /** The load error that the screen's listener stored, which is then cleared. */
    String takeLoadError() {
        String error = lastLoadError;
        lastLoadError = null;
        return error;
    }

    private String getCacheFileName() {
        // A subclass whose simple name is X gets X.cache here and X.playlist below.
        return getClass().getSimpleName() + ".cache";
    }

    private String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = (TextView) findViewById(R.id.status);
        RecyclerView tracks = (RecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        tracks.setAdapter(adapter);
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(AudioService.ACTION_STOP, null, AudioplayerActivity.this, AudioService.class));
                status = getString(R.string.stopped);
                refreshControls();
            }
        });

        // Started as well as bound, so the cache service keeps running after this screen unbinds
        // in onDestroy.
        startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            playlistFilter.addAction(getActionPrefix() + "broadcast." + action);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both receivers are registered before the load request goes out, so its answer cannot
        // arrive unheard.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR"}) {
            cacheFilter.addAction(CACHE + "broadcast." + action);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        stopTrackInfoLookup();
        super.onDestroy();
    }

    /**
     * Sets a new base playlist and has the service expand it from the screen's arrays and save it.
     */
    private void expandPlaylist() {
        // The fresh playlist carries the screen title and has no items until the EXPAND answer
        // comes back.
        setCurrentPlaylist(new Playlist(getTitle().toString()));
        int[] arrays = getTrackArrays();
        // The EXPAND intent borrows only the component of the load intent, so it reaches the same
        // playlist service; SAVE_AFTER_EXPANDING and FILENAME make the result be saved where the
        // next load looks.
        startService(new Intent(getActionPrefix() + "action.EXPAND").setComponent(createLoadIntent("").getComponent())
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", getPlaylistFileName())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private AudioItem item(int position) {
        // Assumes a current playlist; itemCount returns 0 when there is none, so the adapter never
        // calls this then.
        return getCurrentPlaylist().items.get(position);
    }

    private int itemCount() {
        Playlist playlist = getCurrentPlaylist();
        return (playlist != null) ? playlist.items.size() : 0;
    }

    private void play(AudioItem item) {
        TrackLoader.load(this, item, AudioCacheService.getCache(getCacheFileName()), createLoadListener(item));
        String error = takeLoadError();
        if (error != null) {
            status = error;
            refreshControls();
        }
    }

    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        Playlist playlist = getCurrentPlaylist();
        // AudioItem does not override equals, so indexOf finds only this very object; an item
        // missing from the current playlist gives -1, and AudioService then continues from item 0
        // after this track.
        AudioService.play(this, AudioCacheService.getCache(getCacheFileName()), playlist, playlist.items.indexOf(item), track);
        status = getString(R.string.playing, item.title);
        refreshControls();
    }

    void refreshControls() {
        statusView.setText(status);
        adapter.notifyDataSetChanged();
    }

    void stopTrackInfoLookup() {
        if (trackInfoLookup != null) {
            // interrupt only signals the thread; its result is still posted unless TrackInfo.read
            // reacts to the interrupt.
            trackInfoLookup.interrupt();
            trackInfoLookup = null;
        }
    }

    /**
     * Lists the non-empty values, each after its label, for dialog 2.
     */
    final String trackInfoLines(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Values pair with labels by index and empty or null ones are skipped: title "A",
            // artist "" and location "/x" give two lines, the title's and the location's, joined
            // by a newline.
            if ((values[i] != null) && (values[i].length() > 0)) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
            }
        }
        return text.toString();
    }

    void updateTrackInfo() {
        trackInfoText = trackInfoLines(INFO_LABELS, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
                trackInfoComment, trackInfoLocation);
    }

    private void showTrackInfo(AudioItem item) {
        // The wait dialog is shown first, whichever way the info then comes.
        showDialog(3);
        final String path = TrackLoader.localFile(item, AudioCacheService.getCache(getCacheFileName()));
        // No local file (a remote track not cached) means no file to read, so the item's own
        // fields are shown through the posted runnable on the UI thread.
        if (path == null) {
            statusView.post(createShowItemRunnable(item));
            return;
        }
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable failed = createTrackInfoErrorRunnable();
        stopTrackInfoLookup();
        // The read runs off the UI thread; its result or the failure runnable is sent back to the
        // UI thread, and only RuntimeException counts as a failure.
        trackInfoLookup = new Thread() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(failed);
                }
            }
        };
        trackInfoLookup.start();
    }

    private void showTrackMenu(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Menu entry 0 is track info; 1, 2 and any later entry are download,
                        // cancel and delete, all on the item's location, and they are skipped
                        // while the cache service is unbound.
                        if (which == 0) {
                            showTrackInfo(item);
                        } else if (cacheService != null) {
                            if (which == 1) {
                                cacheService.download(item.location);
                            } else if (which == 2) {
                                cacheService.cancelDownload(item.location);
                            } else {
                                cacheService.deleteCache(item.location);
                            }
                        }
                    }
                })
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Made anew for each track, with the text of the latest track info update.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // showDialog reuses a dialog once it has been created, so removing it
                            // on dismiss makes the next showDialog(2) rebuild it from the current
                            // trackInfoText.
                            removeDialog(2);
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            AudioItem item = item(position);
            // Without a bound cache service every track is shown plain, with no offline mark.
            boolean cached = (cacheService != null) && cacheService.isCached(item.location);
            ((TextView) holder.itemView).setText(cached ? getString(R.string.track_offline, item.title) : item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time, so a list that changed
                    // since binding still plays the tapped item.
                    play(item(holder.getAdapterPosition()));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackMenu(item(holder.getAdapterPosition()));
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero while no playlist is set, which keeps onBindViewHolder from running without
            // one.
            return itemCount();
        }
    }
}
