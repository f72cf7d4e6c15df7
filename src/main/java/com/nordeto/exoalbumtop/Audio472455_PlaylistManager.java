/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Progress is kept as a status that setStatus stores
 * both in a field and in shared preferences, so static helpers such as isLoading can read it
 * without the service instance. Results go out as local broadcasts that carry only a file name,
 * playlist id or status name, while the Playlist itself is handed over through the static
 * loadedPlaylist field. A load or setLoadedPlaylist must come first, because expand and save work
 * on whatever loadedPlaylist holds. Cancel intents are acted on in onStartCommand, outside the
 * queue.
 */
package com.nordeto.exoalbumtop;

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
 * A service that loads, expands and saves Playlists in a background thread.
 * Other classes can access the Playlist that was loaded using getLoadedPlaylist().
 */
public class Audio472455_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save; onDestroy and onStartCommand mark it cancelled from the
	 * main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives a service instance and stays readable through
	 * getLoadedPlaylist after the worker stops; broadcasts carry only its id.
	 */
	private static Playlist loadedPlaylist;
	
	// Constants
	private static final String ACTION_PREFIX = "com.nordeto.exoalbumtop.Audio472455.PlaylistManager.";
	/**
	 * Drops the trailing dot, so the preferences file is named after the action prefix without it.
	 */
	private static final String PREFS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.nordeto.exoalbumtop.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public static final String BROADCAST_PREFIX = "com.nordeto.exoalbumtop.Audio472455.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	
		
	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness test
	 * and load the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if(expander != null){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel reaches work
			// already running in onHandleIntent instead of waiting behind it.
			if(ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than 86400000 ms (24 hours) count as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			// A missing or empty name fails at once with ERROR_LOADING and no loader is created.
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

			// A cancel that arrives during loading discards any result and reports
			// CANCELLED_LOADING, overwriting the status loadPlaylist set.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if(loadedPlaylist != null){
				if(loadedPlaylist != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so a receiver calling getLoadedPlaylist gets this
					// playlist; LocalBroadcastManager delivers the broadcast later on the main
					// thread.
					Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the playlist from an earlier load or setLoadedPlaylist; with none,
			// ERROR_EXPANDING is broadcast with no file name or id.
			Playlist playlistToExpand = loadedPlaylist;
			if(playlistToExpand != null){
				String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the extra asks for it and the name is not empty; a
					// missing name still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					} else if(playlistToExpand != null){
						Resources res = getResources();
						if(res != null) {
							// The new expander copies the source id, title, annotation, creator,
							// image and info, then adds the tracks read from the four string-array
							// resources named by the extras.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {
								final String[] tracks = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);								
								expander.annotation = playlistToExpand.annotation;
								expander.creator = playlistToExpand.creator;
								expander.image = playlistToExpand.image;
								expander.info = playlistToExpand.info;
								expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// A cancel from onStartCommand during addTracks is caught here, so a cancelled
					// expansion is neither published nor saved.
					if(expander == null || !expander.isCancelled()) {
						if(expandedPlaylist != null){
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null){
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist so later saves and
								// getLoadedPlaylist callers get the expanded one.
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs in the same worker call after the EXPANDED broadcast,
							// so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding){
								savePlaylist(expandedPlaylist, saveFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, (playlistId));
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlistId));
					}
					
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever loadedPlaylist holds; a null playlist or name leads to ERROR_SAVING.
			savePlaylist(loadedPlaylist, fileName);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		} 
		
	}
	
	/**
	 * Returns the playlist only when the file opens, is not stale and loads; every other path
	 * returns null and leaves the status to say why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				final long timeNow = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// The clock is read before open and loader.timestamp after it. Example: max age
				// 86400000 and a file 90000000 ms old gives STALE; a future timestamp gives a
				// negative age, also STALE; a max age of 0 skips the test.
				final long fileAgeMillisecs = timeNow - loader.timestamp;
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
					loadedPlaylist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(PREF_STATUS)) {
				return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist){
		Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist drawPlay, String fileName){
		if(drawPlay == null || fileName == null || "".equals(fileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field with one wrapping the playlist, which onDestroy
			// leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(drawPlay);
			if(loader == null) return;
			try {
				loader.save(this, fileName);
					// Reached only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
		}
	}
	
	/**
	 * Call after setStatus, since EXTRA_STATUS carries the current status name; file name and id
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);				
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Also true while EXPANDING, since an expansion may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

}
