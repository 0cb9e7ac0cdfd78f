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
 * Runs load, expand and save one intent at a time on the IntentService worker thread. Each step's
 * status is also written to shared preferences so other components can poll it with readStatus.
 */
public class Audioplayer_1597304338_053667db79_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist from storage.
	 *
	 * Required extra parameter: FILENAME
	 */
	private static final String ACTION_LOAD = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current playlist with the track data from the given resource arrays, and optionally save it with the specified filename.
	 *
	 * Required extra parameters: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
	 * Optional extra parameters: FILENAME, SAVE_AFTER_EXPANDING
	 */
	private static final String ACTION_EXPAND = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current playlist with the specified filename.
	 *
	 * Required extra parameter: FILENAME
	 */
	private static final String ACTION_SAVE = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel the current operation (loading, expanding or saving).
	 */
	private static final String ACTION_CANCEL = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.action.CANCEL";

	/*
	 * Playlist info broadcasts
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast that is sent if loading, expanding or saving failed or has been cancelled.
	 */
	private static final String BROADCAST_ERROR = "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.broadcast.ERROR";

	/**
	 * The filename of the playlist to be saved/loaded.
	 */
	private static final String EXTRA_FILENAME = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILENAME";

	/**
	 * The status of the actions.
	 */
	private static final String EXTRA_STATUS = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.STATUS";

	/**
	 * The resource ID of the string array with the file paths of the tracks to be included in the playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource ID of the string array with the item titles to be included in the playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource ID of the string array with descriptions of the items to be included in the playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of the string array with type of the items to be included in the playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean to specify whether the playlist should be saved after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The ID of the playlist that has been loaded or expanded.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The maximum age in milliseconds of the saved playlist file.
	 * Older files are treated as stale and not loaded; a value of 0 or less disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djmatamematameoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Set the default max age of the saved playlist to 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private LocalBroadcastManager broadcastManager;

	// boolean to handle whether ACTION_CANCEL has been received
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Operations
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Both are set on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// The playlist that has been loaded or expanded last, shared with other components
	private static Playlist sharedPlaylist;

	// Create an intent that loads the playlist with the given filename
	static Intent createLoadIntent(Context context, String filename) {
		// Intents from this factory always carry a max age of 0, so a load started this way never
		// treats the file as stale.
		Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597304338_053667db79_PlaylistManager.class);
		msgIntent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check
		msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return msgIntent;
	}

	// Loads the playlist from the given file unless the file is older than maxAgeInMillis
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result = null;

		// A new loader is made for every load, so a cancel only reaches the operation that is
		// currently running.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				//Record time before loading
				long startTime = System.currentTimeMillis();

				// startTime is taken before loading, so the time the load takes does not add to
				// the file's age.
				loader.open(this, filename);
				// On cancel the result stays null and the status is left as the caller set it
				// (LOADING); on failure it becomes ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isInvalid()) {
					// Example: with the 86,400,000 ms default, a file written 25 hours before
					// startTime is 90,000,000 ms old and is STALE. A timestamp later than
					// startTime gives a negative age, which is also STALE unless the check is
					// disabled.
					long fileAge = startTime - loader.timestamp;

					// If a valid (non-zero) maxage has been specified, compare the file age with max age to determine
					// whether the file is still valid or should be reloaded.
					if(maxAgeInMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillis)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return result;
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored name is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final String STATUS = "STATUS";

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// This must be the same preferences file and key that saveStatus writes.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			String status = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}

		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING rather than
		// attempting a write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Also save the new status so it can be polled
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.dalravik.djmatamematameoffline.Audioplayer_1597304338_053667db79.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, so receivers can tell which operation
		// failed and why.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1597304338_053667db79_PlaylistManager() {
		super("Audioplayer_1597304338_053667db79_PlaylistManager");
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. Only a running load, or a save started while
		// the status is not SAVING, is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// Cancel loading / saving
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel expanding
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent, for example when the service is restarted.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so an invalid request still moves LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86,400,000 ms) applies only when the extra is absent. A value
			// of 0 or less skips the age check.
			final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // Set the default max age of the saved playlist to 24 hours

			// Sanity check - ensure there's an extra parameter specified with the intent
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

			// Don't broadcast the result if the operation has been cancelled in the meantime
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The playlist has been successfully loaded if playlist is not null
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}

			broadcastPlaylistLoaded(filename, playlist);
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the shared playlist, so a successful load or setSharedPlaylist
			// must come first.
			final Playlist originPlaylist = getSharedPlaylist();
			if(originPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is captured now so that every error broadcast below can still name the
			// playlist.
			final String playlistId = originPlaylist.id;

			// All four IDs are required. A missing extra yields 0, which is not a valid resource
			// ID.
			final int trackFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int trackDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfterExpanding = false;
			// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
			if(!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expandedPlaylist = null;

			// Don't start expanding if the operation has already been cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originPlaylist.id);
			} else {
				Resources resources = getResources();

				if (resources != null) {
					expander = new Playlist.PlaylistExpander(originPlaylist.id, originPlaylist.title);

					if(expander != null) {
						final String[] paths = resources.getStringArray(trackFiles);
						final String[] titles = resources.getStringArray(trackTitles);
						final String[] descriptions = resources.getStringArray(trackDescriptions);
						final String[] types = resources.getStringArray(trackTypes);

						// Carry the settings of the original playlist over to the expanded one
						expander.description = originPlaylist.description;
						expander.category = originPlaylist.category;
						expander.origin = originPlaylist.origin;
						expander.tags = originPlaylist.tags;

						expandedPlaylist = expander
								.expand(paths, titles, descriptions, types)
								.toPlaylist();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, which replaces the shared playlist
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers that call
					// getSharedPlaylist see the expanded list.
					sharedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) {
					// Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist was last loaded or expanded. If there is none, the status
			// becomes ERROR_SAVING.
			final Playlist playlist = sharedPlaylist;

			savePlaylist(playlist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so the cancel takes effect immediately instead
		// of waiting behind the running intent. The CANCEL intent still reaches onHandleIntent,
		// which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set cancelled flag
			cancelled = true;

			// Cancel loading / saving
			if(loader != null)
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;

			// Cancel expanding
			if(expander != null)
				expander.cancel();

			// Stopping the service triggers onDestroy, which cancels any pending expansion.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist == null)
			return;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before the broadcast goes out, so receivers can read it
		// straight away.
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
