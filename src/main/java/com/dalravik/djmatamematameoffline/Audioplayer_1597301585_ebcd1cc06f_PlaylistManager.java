/*
 * An IntentService that loads, saves and expands a playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action to loadPlaylist,
 * the expand steps or savePlaylist. Every step goes through setStatus, which keeps the status in a
 * volatile field and in SharedPreferences, so other components can poll it through the static
 * readers. The static currentPlaylist is where loads and expansions put their result, and it is
 * what expansions and saves start from. A cancel intent is acted on in onStartCommand, which flags
 * the running file handler or expander while the worker thread is still busy.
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

/*
 * Handles and manages playlist loading, saving and expanding.
 */
public class Audioplayer_1597301585_ebcd1cc06f_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.dalravik.djmatamematameoffline.Audioplayer_1597301585_ebcd1cc06f" + ".PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // Load a playlist.
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // Save the current playlist.
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // Expand the current playlist from resource arrays.
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // Cancel the running operation.
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // Broadcast a loaded playlist.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; // Broadcast a saved playlist.
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; // Broadcast an expanded playlist.
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // Broadcast an error.
	public static final String EXTRA_PREFIX = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // Resource id of the files array.
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // Resource id of the titles array.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // Resource id of the descriptions array.
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // Resource id of the track types array.
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // The filename/path of the current playlist.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // The id of the current playlist.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Written by the worker thread and read by broadcastError, which copies it into error
	 * broadcasts; starts as UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on every load and save, and volatile so that onStartCommand and onDestroy on the
	 * main thread see the handler that is current and can cancel it.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Obtained in onCreate, so every broadcast stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** 
	 * Creates an intent to load a saved playlist.
	 * @param context The context the intent is created for.
	 * @param fileName The filename/path of the playlist.
	 * @return The load intent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Explicit intent aimed at this service; the action decides which branch of onHandleIntent
		// runs.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A zero max age turns off the staleness check in loadPlaylist, overriding the 24 h
		// default used when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
  	public Audioplayer_1597301585_ebcd1cc06f_PlaylistManager() 
  	{
  		super("Audioplayer_1597301585_ebcd1cc06f_PlaylistManager");
	}
  	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
  	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs onStartCommand on the main thread while onHandleIntent may still be
		// busy, so cancellation happens here, not in the queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileHandler != null)
			{
				fileHandler.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms; this only applies when the extra is
				// missing.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default = 24 h
				Playlist loadedPlaylist = null;
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					// A load counts only if none of the three cancel sources fired while
					// loadPlaylist ran.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the reason loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call during expansion does not
				// change the seed.
				final Playlist seedPlaylist = currentPlaylist;
				if (seedPlaylist != null)
				{
					// Kept so the error broadcasts further down can name the seed.
					final String seedPlaylistId = seedPlaylist.id;
					Playlist expandedPlaylist;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the extra, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
					}
					else if (seedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander for each expansion, stored in the field so that a
							// cancel or onDestroy can stop it.
							expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
							if (expander != null)
							{
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId); 
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// Seed metadata is copied so the expanded playlist keeps the
								// seed's description, category, origin and tags.
								expander.description = seedPlaylist.description;
								expander.category = seedPlaylist.category;
								expander.origin = seedPlaylist.origin;
								expander.tags = seedPlaylist.tags;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
							}
						}
					}

					// Tested before the result, so a cancel wins even when a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{					
						setStatus(PlaylistStatus.EXPANDED);
					
						// Receives the expanded playlist, before currentPlaylist is switched to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one only after
							// AudioService has been told about it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so a failed save sends its own
							// error but leaves the expansion in place.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, seedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; if it is null, savePlaylist sends an error
				// with status ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				; // cancel command is handled in onStartCommand so this isn't needed
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a read or write under any other status is
		// flagged cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null
				&& (fileHandler.isReading() || fileHandler.isWriting()))
		{
			// playlist loading is cancelled:
			fileHandler.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		
		// Pending as well as running expansions are cancelled, so none continues after the service
		// is gone.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			// playlist expanding is cancelled:
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Loads a saved playlist.
	 * @param fileName The filename/path of the playlist.
	 * @param maxAgeMilliSecs Ignored if set 0.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		// A fresh handler for each load, published in the field so that cancellation can reach it
		// during open and read.
		fileHandler = new Playlist.PlaylistFile();
		Playlist loadedPlaylist = null;
		
		if (fileHandler != null)
		{
			try
			{
				final long currentTimeMilliSecs = System.currentTimeMillis();
				// A FileNotFoundException from here ends in NOT_FOUND; its catch must come before
				// the IOException one because it is a subclass.
				fileHandler.open(Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.this, fileName);
				long savedAgeMilliSecs;
				// On isInvalid the status becomes ERROR_LOADING; the caller still broadcasts NOT_LOADED.
				if (fileHandler.isCancelled() || fileHandler.isInvalid())
				{
					// On cancel the status stays LOADING, and the caller then sets
					// CANCELLED_LOADING.
					if (!fileHandler.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				else
				{
					// With max age 86,400,000, a file saved 90,000,000 ms ago is over the limit
					// and is STALE; a timestamp ahead of the clock gives a negative age and is
					// STALE as well.
					savedAgeMilliSecs = currentTimeMilliSecs - fileHandler.timestamp;
					if (maxAgeMilliSecs > 0 && (savedAgeMilliSecs < 0 || savedAgeMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					else
					{
						// Only here is a playlist returned; AudioService is told before the caller
						// makes it current and broadcasts it.
						loadedPlaylist = fileHandler.read(Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/** 
	 * Saves a playlist.
	 * @param playlist The playlist to save.
	 * @param fileName The filename/path to save it to.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{	
		// A missing playlist or a null or empty filename fails at once, before any handler is
		// created.
		if (null == playlist || null == fileName || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field lets onStartCommand cancel this write, while onDestroy leaves it
		// alone because the status is SAVING.
		fileHandler = new Playlist.PlaylistFile(playlist);
		
		if (fileHandler == null)
		{
			return;
		}
		
		try
		{
			// SAVED and the saved broadcast come only after write returns without an IOException.
			fileHandler.write(Audioplayer_1597301585_ebcd1cc06f_PlaylistManager.this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** 
	 * Broadcasts an error together with the current status.
	 * @param fileName The filename/path of the file that caused the error, if any.
	 * @param playlistId The id of the current playlist, if any.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so each caller must call setStatus before this to report the right
		// reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The field serves this instance's broadcasts; the preference copy lets other components read
	 * the state.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String statusKey, PlaylistStatus status)
	{
    	SharedPreferences prefs = getSharedPreferences("com.dalravik.djmatamematameoffline" +
        ".Audioplayer_1597301585_ebcd1cc06f.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
        {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(statusKey, status.name());
    			// commit writes synchronously, so once setStatus returns, readStatus anywhere in
    			// the app sees the new value.
    			editor.commit();
    		}
        }
	}
	
	/**
	 * Returns UNKNOWN if no status was ever saved; otherwise the last status written, even when
	 * the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalravik.djmatamematameoffline" +
            ".Audioplayer_1597301585_ebcd1cc06f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
	
    /**
     * Based on the saved status, so after a finished load (FRESH, STALE and so on) this is false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * After a save ends in SAVED or ERROR_SAVING this is false, and it is true during any
     * expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
