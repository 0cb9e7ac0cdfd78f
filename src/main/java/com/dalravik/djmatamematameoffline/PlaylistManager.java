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

/**
 * Manages loading/saving/expanding playlists and provides the current playlist.
 */
public class PlaylistManager extends IntentService {
    /**
     * The actions this service can do.
     */
    public static final class actions {
        /**
         * Load a playlist and set it as the current playlist.
         */
        public static final String LOAD = getPrefix() + "action.LOAD";

        /**
         * Expand the current playlist.
         */
        public static final String EXPAND = getPrefix() + "action.EXPAND";

        /**
         * Save the current playlist to a file.
         */
        public static final String SAVE = getPrefix() + "action.SAVE";

        /**
         * Stop the current operation.
         */
        public static final String CANCEL = getPrefix() + "action.CANCEL";
    }

    /**
     * The broadcast actions this service uses.
     */
    public static final class broadcast {
        /**
         * The current playlist has been expanded.<br />
         * Does not mean the current playlist has been saved.
         */
        public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

        /**
         * The current playlist has been saved to a file.
         */
        public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

        /**
         * A playlist has been loaded and is set as the current playlist.
         */
        public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

        /**
         * The playlist could not be loaded
         */
        public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

        /**
         * The current operation could not be performed.
         */
        public static final String ERROR = getPrefix() + "broadcast.ERROR";
    }

    /**
     * The extras (parameters) this service uses.
     */
    public static final class extra {
        /**
         * The status of the current operation.
         */
        public static final String STATUS = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.STATUS";

        /**
         * The filename of the playlist that was loaded or saved.
         */
        public static final String FILENAME = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME";

        /**
         * The id of the playlist.
         */
        public static final String PLAYLIST_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.PLAYLIST_ID";

        /**
         * The id of the string-array with the track files in a resources file.<br />
         * These files are added to the playlist when it is expanded.
         */
        public static final String FILES_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILES_RES_ID";

        /**
         * The id of the string-array with the track titles in a resources file.<br />
         * These titles are added to the playlist when it is expanded.
         */
        public static final String TITLES_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.TITLES_RES_ID";

        /**
         * The id of the string-array with the track descriptions in a resources file.<br />
         * These descriptions are added to the playlist when it is expanded.
         */
        public static final String DESCRIPTIONS_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        /**
         * The id of the string-array with the track types in a resources file.<br />
         * These track types are added to the playlist when it is expanded.
         */
        public static final String TRACK_TYPES_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * The maximum age of the playlist.<br />
         * If the playlist file is older than this, it is not loaded.
         */
        public static final String MAX_AGE_MILLISECS = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * True: The playlist should be saved to file after expanding it.
         */
        public static final String SAVE_AFTER_EXPANDING = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Creates the intent to load a playlist.
     *
     * @param context  The context of the current data, must not be null!
     * @param fileName The fileName of the playlist
     * @return The intent to use with this service
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Only the FILENAME and MAX_AGE_MILLISECS extras are set; the action alone selects LOAD in
        // onHandleIntent.
        Intent intent = new Intent(actions.LOAD, null, context, PlaylistManager.class);
        intent.putExtra(extra.FILENAME, fileName);
        // A max age of 0 turns the age check in loadPlaylist off, so a playlist loaded through
        // this intent is never rejected as STALE.
        intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The same preferences file is written by putStatus on the worker thread and read by the
     * static readStatus, so other components can query the status without binding.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.dalravik.djmatamematameoffline.Audioplayer_1597303438_dd082cb6a7.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist from other components.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Set on the worker thread and cancelled from the main thread in onStartCommand or onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a CANCEL intent it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("Audioplayer_1597303438_dd082cb6a7_PlaylistManager");
    }

    /**
     * The trailing dot is part of the prefix; the action and broadcast names append to it
     * directly.
     */
    public static String getPrefix() {
        return "com.dalravik.djmatamematameoffline.Audioplayer_1597303438_dd082cb6a7.PlaylistManager.";
    }

    /**
     * Sets the specified playlist as the current playlist.
     *
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist (can be null if there is no current playlist)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the current playlist is expanding.
     *
     * @param context The (base) context of the current data, must not be null!
     * @return True if the playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field, so it works without a running service
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the current playlist is loading or expanding.
     *
     * @param context The (base) context of the current data, must not be null!
     * @return True if the playlist is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading because the expanded playlist replaces the current one when
        // it is done.
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the current playlist is saving or expanding.
     *
     * @param context The (base) context of the current data, must not be null!
     * @return True if the playlist is saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING also counts as saving because an expansion may save to file afterwards.
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the status of this service.
     *
     * @param context The (base) context of the current data, must not be null!
     * @return The status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                // Values are written with name() in putStatus, so they map back through valueOf;
                // any other stored string would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so the file write can finish; the expander
        // below is cancelled in every state.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PlaylistManager.actions.LOAD.equals(action)) {
                // Set before the filename is checked, so readers see LOADING while this intent is
                // handled.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(PlaylistManager.extra.FILENAME);

                // One day of playlist cache by default
                final long maxAgeMillisec = intent.getLongExtra(
                        PlaylistManager.extra.MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);

                if ((fileName == null) || "".equals(fileName)) {
                    // No filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null fileName leaves the FILENAME extra out of the broadcast.
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander left from an
                    // earlier EXPAND in this instance also counts.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS
                        // extra tells receivers which one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(PlaylistManager.extra.STATUS, this.status.name());
                        broadcast.putExtra(PlaylistManager.extra.FILENAME, fileName);

                        this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistManager.broadcast.PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced only after a successful load; this
                            // broadcast carries no STATUS extra.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(PlaylistManager.extra.FILENAME, fileName);
                            broadcast.putExtra(PlaylistManager.extra.PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (PlaylistManager.actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    // No base playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Taken before expanding, so the error broadcasts still name the base
                    // playlist.
                    final String expandedFromPlaylistId = currentPlaylist.id;

                    // All four resource ids are required: a missing extra gives id 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(PlaylistManager.extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager.extra.TITLES_RES_ID, 0);

                    final int descriptionResId = intent.getIntExtra(
                            PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(
                            PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(PlaylistManager.extra.FILENAME);
                    // A null fileName passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveToFileAfterExpanding
                            = (!("".equals(fileName))
                            && (intent.getBooleanExtra(PlaylistManager.extra.SAVE_AFTER_EXPANDING, false)));


                    Playlist expanded = null;

                    // Only a cancel that arrived before this point is caught here; a cancel during
                    // expansion is caught through the expander below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist == null) {
                        expanded = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expanded = null;
                        } else {
                            this.expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (this.expander == null) {
                                expanded = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);

                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the base playlist's metadata so the expanded playlist
                                // keeps it.
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.origin = currentPlaylist.origin;
                                this.expander.tags = currentPlaylist.tags;

                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result produced.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedFromPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, and is called before it replaces the current
                        // playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistManager.broadcast.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(PlaylistManager.extra.PLAYLIST_ID, expanded.id);

                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after PLAYLIST_EXPANDED is sent; the status then moves through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveToFileAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedFromPlaylistId);
                    }
                }
            } else if (PlaylistManager.actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(PlaylistManager.extra.FILENAME);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (PlaylistManager.actions.CANCEL.equals(action)) {
                // Done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the intent being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.actions.CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Destroys the service, which runs onDestroy; intents still queued are not
                // handled.
                this.stopSelf();
            }
        }

        // CANCEL is queued as well; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist playlist;

        // Replaces any earlier loader, so CANCEL and onDestroy act on this read.
        this.loader = new Playlist.PlaylistFile();

        if (this.loader == null) {
            playlist = null;
        } else {
            playlist = null;
            // FileNotFoundException is an IOException, so its catch must stay before the
            // IOException one.
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);

                if (!this.loader.isCancelled() && !this.loader.isInvalid()) {

                    // Age of the file, e.g. written 2 hours ago gives 7,200,000 ms, which is fresh
                    // against the one-day default of 86,400,000 ms.
                    final long actualMaxAgeMillisec = currentTimeMillis - this.loader.timestamp;

                    // A max age of 0 or less disables the check; a negative age, meaning a
                    // timestamp in the future, counts as stale.
                    if ((maxAgeMillisec > 0) && ((actualMaxAgeMillisec < 0) || (actualMaxAgeMillisec > maxAgeMillisec))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called on the worker thread, before the LOADED broadcast and before the
                        // playlist becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Empty or null names and a null playlist fail before any file is touched.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        // Set again because the EXPAND path calls this too; while SAVING, onDestroy leaves the
        // write running.
        setStatus(PlaylistStatus.SAVING);

        // The field now points to the writer, so a CANCEL intent targets this write.
        this.loader = new Playlist.PlaylistFile(playlist);

        if (this.loader == null) {
            return;
        }

        try {
            this.loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts; the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(PlaylistManager.broadcast.PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PlaylistManager.extra.FILENAME, fileName);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String expandedPlaylistUuid) {
        Intent broadcast = new Intent();
        broadcast.setAction(PlaylistManager.broadcast.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, so callers set the status before calling this.
        broadcast.putExtra(PlaylistManager.extra.STATUS, this.status.name());

        if (fileName != null) {
            broadcast.putExtra(PlaylistManager.extra.FILENAME, fileName);
        }
        if (expandedPlaylistUuid != null) {
            broadcast.putExtra(PlaylistManager.extra.PLAYLIST_ID, expandedPlaylistUuid);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously; it runs on the worker thread, never the main one.
                editor.commit();
            }
        }
    }
}
