/*
 * Runs playlist loading, expansion and saving as queued intent actions on a worker thread, and
 * reports each outcome through local broadcasts plus a status kept both in a field and in
 * SharedPreferences. LOAD reads a playlist file and stores the result in the static
 * loadedPlaylist. EXPAND builds a new playlist from that stored one and string-array resources,
 * replaces it, and can then save it. SAVE writes whatever is stored. So EXPAND and SAVE depend on
 * an earlier LOAD or setLoadedPlaylist. CANCEL is acted on in onStartCommand, which flags
 * cancelRequested and cancels the current loader and expander, while the static helpers let other
 * components poll the persisted status.
 */
package com.dalravik.djmatamematameoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597304984_dff20d67ae_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and it is exposed through getActionPrefix so
     * receivers can build filters from it.
     */
    private static final String ACTION_PREFIX = "com.dalravik.djmatamematameoffline.Audioplayer_1597304984_dff20d67ae.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras use their own prefix, distinct from the action prefix, so senders and receivers must
     * use these constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is stored as its enum name under PERSIST_KEY_STATUS, and readStatus parses it
     * back with valueOf, so only enum constant names may be written there.
     */
    private static final String PERSIST_PREFS_NAME = "com.dalravik.djmatamematameoffline.Audioplayer_1597304984_dff20d67ae.PlaylistManager";
    private static final String PERSIST_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a service instance: the service stops when its queue is
     * empty, yet a later EXPAND or SAVE intent still needs the playlist from a previous LOAD.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper uses it, so no broadcast may be sent before
     * onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before and after an expansion.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1597304984_dff20d67ae_PlaylistManager() {
        // The name given to super labels the single worker thread on which onHandleIntent runs,
        // one intent at a time.
        super(Audioplayer_1597304984_dff20d67ae_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent, so it reaches this service directly, carrying the playlist file name.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597304984_dff20d67ae_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The extra must be a long, since getLongExtra returns its default for an int
        // extra. Zero disables the age check, so the one-day default in onHandleIntent applies
        // only to intents without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist based on the data in the given file.
    // A positive maximum age rejects playlists that are older than that age.
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // Stays null unless the file opens, is valid, passes the age check and is read; the status
        // then tells which step failed.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured against when loading
                // began.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);  // 读取文件
                // A cancelled read sets no status here, so the status stays LOADING; a read with
                // an error sets ERROR_LOADING. Both return null.
                if (!loader.isCancelled() && !loader.isInvalid()) {
                    // Example: a timestamp two hours old gives 7,200,000 ms, which is within the
                    // default 86,400,000 ms, so the playlist is read and marked FRESH; a timestamp
                    // in the future gives a negative age and, with a positive limit, STALE.
                    long playlistAgeMilliSecs = now - loader.timestamp;  // 播放列表的存在时间
                    // A zero or negative limit accepts any age, including a future timestamp.
                    if ((maxAgeMilliSecs <= 0) || ((playlistAgeMilliSecs >= 0) && (playlistAgeMilliSecs <= maxAgeMilliSecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts, and before any late cancellation
                        // check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads and returns the persisted status.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing was ever persisted; a stored name that is not an enum
        // constant makes valueOf throw.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PERSIST_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PERSIST_KEY_STATUS)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PERSIST_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Sets the recently loaded playlist.
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that later EXPAND and SAVE intents will use, without
        // a LOAD.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            // Set again here because the expand path calls this while the status is EXPANDED;
            // onDestroy relies on SAVING to leave an active write alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);    // 写文件
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here means the lines after the if are reached only on failure,
                    // including an IOException from the write.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here, in which case broadcastError leaves the file name extra out.
        broadcastError(fileName, null);
    }

    // Sets and persists the given status.
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then the persisted copy, so both agree by the time any
        // broadcast reads the field.
        this.status = status;
        persistStatus(PERSIST_KEY_STATUS, status);
    }

    // Broadcasts a "playlist saved" message.
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597304984_dff20d67ae_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent); // 发出广播
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PERSIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the persisted status is stored before the worker
                // continues; setStatus is called on the worker thread.
                edit.commit();
            }
        }
    }

    // Broadcasts an ERROR message.
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, for example ERROR_SAVING against
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(Audioplayer_1597304984_dff20d67ae_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Audioplayer_1597304984_dff20d67ae_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1597304984_dff20d67ae_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Returns the recently loaded playlist, if available.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Determines if a playlist is being expanded.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the instance field, so any component with a
        // ContextWrapper can call them without a service instance.
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    // Determines if a playlist is being loaded or expanded.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == readStatus) || (PlaylistStatus.EXPANDING == readStatus);
    }

    // Determines if a playlist is being saved or expanded.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == readStatus) || (PlaylistStatus.EXPANDING == readStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent, which sends all broadcasts, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left to finish its write; otherwise a loader still reading
        // or writing is marked cancelled.
        if (PlaylistStatus.SAVING != status) {
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        // The expander is cancelled whether it is still pending or already running.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole load, including the empty-name error path.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent carries no age
                // extra.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // 1天
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);    // 解析参数，创建loader，get playlist
                    // Any of the three cancel signals wins over a loaded playlist, so nothing is
                    // broadcast as loaded even if AudioService was already given it in
                    // loadPlaylist.
                    if ((cancelRequested) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { // 被取消
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            // A playlist has successfully been loaded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);   //发出广播
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers of PLAYLIST_LOADED can
                                // fetch it through getLoadedPlaylist.
                                loadedPlaylist = playlist;  // 保存到静态变量中
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent); // 发出广播
                            }
                            // Returning skips the not-loaded broadcast below.
                            return; //正常返回
                        }
                        // The playlist could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcastIntent); // 发出广播
                    }
                } else {
                    // A missing or empty file name ends here without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Takes the static playlist, so an earlier successful LOAD or setLoadedPlaylist is
                // required.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four array resource ids must be supplied; each defaults to 0 when its
                    // extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, which passes the empty-string test, so with the
                    // flag set savePlaylist is still called and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips the work; since
                    // cancelRequested is then true, the later error branch is also skipped.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title and is
                            // given its description, category, origin and tags.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);  //得到要播放的文件
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.origin = playlist.origin;
                                expander.tags = playlist.tags;
                                // expand runs synchronously on the worker thread; only a cancel
                                // from the main thread can stop it midway.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A null expander means expansion never ran, so expandedPlaylist is null and
                    // the error branch below decides the outcome.
                    if ((expander == null) || (!expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            // A playlist has successfully been expanded.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, before it replaces the loaded one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist makes later SAVE intents write the
                                // expanded version.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding){
                                // The save happens after the expanded broadcast, moving the status
                                // on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else if (!cancelRequested) {
                            // The playlist could not be expanded.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Reached when no expanded playlist was produced and no cancel was
                            // requested, for example when resources were unavailable.
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        // The expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId was captured from the loaded playlist before expansion, so it
                        // matches the id receivers already know.
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // A playlist could not be expanded because no playlist has been loaded yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist means no id to report, so the error broadcast carries neither a
                    // file name nor an id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the file name is read; savePlaylist sets it again and
                // decides success or failure.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static holds, which after an EXPAND is the expanded playlist.
                savePlaylist(loadedPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the loader and expander while the worker is still busy with earlier work.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to be queued for onHandleIntent, which
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
