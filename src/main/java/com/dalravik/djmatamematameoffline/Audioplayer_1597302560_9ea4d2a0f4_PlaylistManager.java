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

// IntentService is a base class for Services that handle asynchronous
// requests (expressed as Intents) on demand.  Clients send requests
// through Context.startService(Intent) calls; the service is started
// as needed, handles each Intent in a work queue, and stops itself
// when it runs out of work.
public class Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager extends IntentService
{
    // currentPlaylist - reference to the current playlist, maintained by this class
    private static Playlist currentPlaylist;

    // playlistFile - reference to the current PlaylistFile instance
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * playlistExpander - the expander of the running EXPAND request. It is volatile because
     * onHandleIntent() sets it on the worker thread, while onStartCommand() and onDestroy() read
     * it on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // broadcastManager - LocalBroadcastManager used to send broadcasts within the app
    private LocalBroadcastManager broadcastManager;

    // cancelled - set when a CANCEL request has been received
    private volatile boolean cancelled;

    /**
     * status - the last value given to setStatus(). It is also persisted so that other components
     * can read it with readStatus(). It stays UNKNOWN until the first request arrives.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, e.g.
     * "...PlaylistManager.action.LOAD". Extra keys do not use it; they are written out in full.
     */
    public static String getPrefix()
    {
        return "com.dalravik.djmatamematameoffline.Audioplayer_1597302560_9ea4d2a0f4.PlaylistManager.";
    }

    /**
     * readStatus() returns UNKNOWN while no status has been stored yet. The preferences file name
     * must match the one in writeStatus(). The stored string must name a PlaylistStatus constant,
     * because valueOf() throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.dalravik.djmatamematameoffline.Audioplayer_1597302560_9ea4d2a0f4.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String fName)
    {
        // Create an intent that will instantiate the PlaylistManager Service to execute action LOAD
        Intent intent = new Intent(getPrefix() + "action.LOAD");
        // setClass() makes the intent explicit, so it is delivered only to this service.
        intent.setClass(context, Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.class);

        // Add the fName and maxAge as extras (a maxAge of 0 disables the age check)
        intent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME", fName);
        // The value must be a long: onHandleIntent() reads this with getLongExtra(), which
        // ignores an int value and would fall back to its 24-hour default.
        intent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * The current playlist is static, so it outlives each service instance, which stops itself
     * once its queue is empty. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, so they work from any component, even while the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * loadPlaylist() returns null when the file is cancelled, has failed, is stale, is missing or
     * cannot be read. On a cancellation the status stays LOADING, because setStatus() is not
     * called; a reported failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fName, long maxAge)
    {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null)
        {
            try
            {
                // The time is taken before open(), so the time spent opening does not count
                // towards the file's age.
                long presentMillisecs = System.currentTimeMillis();
                this.playlistFile.open(this, fName);
                if (!playlistFile.isCancelled())
                {
                    if (!this.playlistFile.isInvalid())
                    {
                        long age = presentMillisecs - this.playlistFile.timestamp;
                        // Any age is accepted when maxAge <= 0. Otherwise age must lie in [0,
                        // maxAge]. E.g. with maxAge 86,400,000 (24 h), a file written 25 h ago has
                        // age 90,000,000 and is STALE. A timestamp in the future gives a negative
                        // age, which is STALE too.
                        if ((maxAge <= 0) || (age >= 0 && age <= maxAge))
                        {
                            playlist = this.playlistFile.read(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fName)
    {
        // A null playlist, or a null or empty name, is reported as ERROR_SAVING without touching
        // any file.
        if ((playlist == null) || (fName == null) || ("".equals(fName))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fName, null);
            return;
        }
        // SAVING is set before the write, so onDestroy() leaves this write uncancelled.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null)
        {
            return;
        }
        try
        {
            this.playlistFile.write(this, fName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fName, null);
        }
    }

    /**
     * The field and the preferences are updated together. broadcastError() and onDestroy() read
     * the field; readStatus() reads the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    // writeStatus() writes the specified PlaylistManager status to the SharedPreferences
    //
    // name - the name of the item that is to be written to the SharedPreferences (Typically 'STATUS')
    // status - the associated status value that is to be written
    private void writeStatus(String name, PlaylistStatus status)
    {
        SharedPreferences preferences = this.getSharedPreferences(
                "com.dalravik.djmatamematameoffline.Audioplayer_1597302560_9ea4d2a0f4.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the new status is persisted before any
                // broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    // broadcastPlaylistSaved() creates and sends a broadcast to indicate that a playlist has been saved successfully
    //
    // fName - filename (including path) of the saved playlist
    private void broadcastPlaylistSaved(String fName) {
        // Create a broadcast intent containing the filename
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME", fName);

        // Broadcast the message so that it is sent to all the receivers that might be registered
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the field, so setStatus() has to be called before this.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String fName, String id)
    {
        // Create a broadcast intent containing the current status and, if known, the filename and playlist id
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.STATUS", status.name());
        if (fName != null)
        {
            intent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME", fName);
        }
        if (id != null)
        {
            intent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        // Broadcast the message so that it is sent to all the receivers that might be registered
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish. For any other status, a file that is still
        // reading or writing is cancelled. A pending or running expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistFile != null) {
                if (this.playlistFile.isReading() || this.playlistFile.isWriting())
                {
                    this.playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
            {
                this.playlistExpander.cancel();
            }
        }

        // super.onDestroy() runs after the cancellation flags are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The constant is placed first, so a null action matches no branch.
            if ((getPrefix()+"action.LOAD").equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String pFileName = intent.getStringExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME");
                // 24*3600*1000 = 86,400,000 fits in an int and is widened to long.
                // createLoadIntent() always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*3600*1000); // If the intent does not include the max age, use the default of 24 hours
                Playlist loadedPlaylist = null;
                if ((pFileName != null) && (!"".equals(pFileName)))
                {
                    loadedPlaylist = loadPlaylist(pFileName, maxAgeMillisecs);
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(pFileName, null);
                    return;
                }
                // If the operation has been cancelled, report the cancellation instead of the loaded playlist
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(pFileName, null);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getPrefix()+"broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist() see the loaded playlist.
                        this.setCurrentPlaylist(loadedPlaylist);
                        localIntent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME", pFileName);
                        localIntent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        // Broadcasts the Intent to notify all receivers of the fact that a playlist has been loaded
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent localIntent = new Intent();
                    localIntent.setAction(getPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.STATUS", this.status.name());
                    localIntent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME", pFileName);
                    // Broadcasts the Intent to notify all receivers that there was a problem loading the playlist and to explain what problem occurred
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            else if ((getPrefix()+"action.EXPAND").equals(action))
            {
                // Update status
                this.setStatus(PlaylistStatus.EXPANDING);

                // Retrieve extra data (resource ID's and filename) from the Intent
                final Playlist sourcePlaylist = this.getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    final String resultPlaylistId = sourcePlaylist.id;
                    // Every resource id defaults to 0. getStringArray(0) throws
                    // Resources.NotFoundException, so an EXPAND request has to supply all four
                    // ids.
                    final int filesResId = intent.getIntExtra(
                            "com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.dalravik.djmatamematameoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.dalravik.djmatamematameoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.dalravik.djmatamematameoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename passes this
                    // check and is then rejected by savePlaylist() with ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!("".equals(filename))) && intent.getBooleanExtra(
                            "com.dalravik.djmatamematameoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Expand the playlist - to avoid an unnecessary attempt it does not take place if the expansion has
                    // been cancelled in the meantime.
                    Playlist resultPlaylist;
                    if (this.cancelled)
                    {
                        resultPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander takes the source id and name, so the result keeps the
                            // source id. That is why resultPlaylistId is read from sourcePlaylist.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.origin = sourcePlaylist.origin;
                                this.playlistExpander.category = sourcePlaylist.category;
                                this.playlistExpander.description = sourcePlaylist.description;
                                this.playlistExpander.tags = sourcePlaylist.tags;
                                resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                            else
                            {
                                resultPlaylist = null;
                            }
                        }
                        else
                        {
                            resultPlaylist = null;
                        }
                    }
                    else
                    {
                        resultPlaylist = null;
                    }
                    // If the expansion has been cancelled, report the cancellation instead of the expanded playlist
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, resultPlaylistId);
                        return;
                    }
                    if (resultPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given resultPlaylist, which becomes the current playlist too.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            this.setCurrentPlaylist(resultPlaylist);
                            localIntent.putExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            // If requested, save the playlist
                            this.savePlaylist(resultPlaylist, filename);
                        }
                    }
                    else if (!this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, resultPlaylistId);
                    }
                }
                else
                {
                    // Without a current playlist, the error broadcast carries neither a filename
                    // nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ((getPrefix()+"action.SAVE").equals(action))
            {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist().
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist =
                this.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
            else if ((getPrefix()+"action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand() runs on the main thread before the intent is queued. A CANCEL therefore
     * takes effect while an earlier request is still running on the worker thread. The CANCEL
     * intent is still passed to super.onStartCommand(), and onHandleIntent() does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Audioplayer_1597302560_9ea4d2a0f4_PlaylistManager.getPrefix()+"action.CANCEL").equals(action))
            {
                // Flag the cancellation and cancel any running load or expansion
                this.cancelled = true;
                if (playlistFile != null)
                    playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stop the PlaylistManager Service
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
