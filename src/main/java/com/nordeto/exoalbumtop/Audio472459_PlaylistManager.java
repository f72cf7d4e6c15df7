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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, in arrival order.
 * Results leave through the static loaded playlist and local broadcasts. The status is also kept
 * in shared preferences, so the static queries work without a running service.
 */
public class Audio472459_PlaylistManager extends IntentService
{
	/* ********************************************************************** */
	/* ****************************** Defines ******************************* */
	/* ********************************************************************** */

	// actions this service is use to handle
	public static final String Action_Prefix					= "com.nordeto.exoalbumtop.Audio472459.PlaylistManager.";
	public static final String Action_LOAD						= Action_Prefix + "action.LOAD";
	public static final String Action_EXPAND					= Action_Prefix + "action.EXPAND";
	public static final String Action_SAVE						= Action_Prefix + "action.SAVE";
	public static final String Action_CANCEL					= Action_Prefix + "action.CANCEL";

	// local broadcasts this service is used to send
	public static final String Action_PLAYLIST_LOADED			= Action_Prefix + "broadcast.PLAYLIST_LOADED";
	public static final String Action_PLAYLIST_NOT_LOADED		= Action_Prefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String Action_PLAYLIST_EXPANDED			= Action_Prefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String Action_PLAYLIST_SAVED			= Action_Prefix + "broadcast.PLAYLIST_SAVED";
	public static final String Action_PLAYLIST_ERROR			= Action_Prefix + "broadcast.ERROR";

	// extra data this service obtains from intents
	public static final String Extra_FILENAME					= "com.nordeto.exoalbumtop.PlaylistManager.extra.FILENAME";
	public static final String Extra_MAX_AGE_MILLISECS			= "com.nordeto.exoalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String Extra_SAVE_AFTER_EXPANDING		= "com.nordeto.exoalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String Extra_FILES_RES_ID				= "com.nordeto.exoalbumtop.PlaylistManager.extra.FILES_RES_ID";
	public static final String Extra_TITLES_RES_ID				= "com.nordeto.exoalbumtop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String Extra_DESCRIPTIONS_RES_ID		= "com.nordeto.exoalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String Extra_TRACK_TYPES_RES_ID			= "com.nordeto.exoalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// extra data this service puts into local broadcast intents
	public static final String Extra_STATUS						= "com.nordeto.exoalbumtop.PlaylistManager.extra.STATUS";
	public static final String Extra_PLAYLIST_ID				= "com.nordeto.exoalbumtop.PlaylistManager.extra.PLAYLIST_ID";

	// do not load cached playlist files older than this
	public static final long	DEFAULT_MAX_PLAYLIST_FILE_AGE	= 1000 * 60 * 60 * 24;

	// playlist manager state persists here
	public static final String PREFS_NAME					= "com.nordeto.exoalbumtop.Audio472459.PlaylistManager";


	/* ********************************************************************** */
	/* ***************************** Statics ******************************** */
	/* ********************************************************************** */

	// the output of the playlist manager, this can be obtained
	// by using getLoadedPlaylist() method of this class
	private static Playlist							loadedPlaylist;


	/* ********************************************************************** */
	/* ******************************* Locals ******************************* */
	/* ********************************************************************** */

	private LocalBroadcastManager					broadcastManager;

	// for tracking and communicating with playlist loader or expander
	private volatile boolean						cancelled;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus					status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;


	/* ********************************************************************** */
	/* *************************** Public Functions ************************* */
	/* ********************************************************************** */

	// make an IntentService constructor
	public Audio472459_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio472459_PlaylistManager.class.getSimpleName());
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		// create base intent
		Intent intent = new Intent(Action_LOAD, null, context, Audio472459_PlaylistManager.class);

		// add extras
		intent.putExtra(Extra_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist (max_age <= 0), so any cached file is accepted
		// however old.
		intent.putExtra(Extra_MAX_AGE_MILLISECS, 0L);

		// return result
		return intent;
	}


	// obtain state of playlist manager from its state memory
	static PlaylistStatus getStatus(ContextWrapper context_wrapper) {
		// defaults
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// try and grab playlist manager state from its shared preferences state memory
		SharedPreferences prefs = context_wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With nothing stored yet the result is UNKNOWN. valueOf throws IllegalArgumentException
		// if the stored text names no PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		// return result
		return status;
	}


	public static String getActionPrefix()
	{
		return Action_Prefix;
	}


	/* ********************************************************************** */
	/* ************************** Package Functions ************************* */
	/* ********************************************************************** */

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/* ********************************************************************** */
	/* ********************************* On* Methods ************************ */
	/* ********************************************************************** */

	@Override
	public void onCreate()
	{
		// called when service first starts
		super.onCreate();

		// setup local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// called when service is stopped
		// cancel any loading or expanding in progress
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the loader is not switched to CANCELLED, so a save in progress runs on.
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		// call parent destroy
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// load
			if (Action_LOAD.equals(action))
			{
				// loading
				setStatus(PlaylistStatus.LOADING);

				// handle intent --- obtain filename, loose max age re-fetch time
				final String playlist_filename = intent.getStringExtra(Extra_FILENAME);
				final long max_age = intent.getLongExtra(Extra_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_FILE_AGE);
				if (playlist_filename != null && !"".equals(playlist_filename))
				{
					// load playlist, use cache if not too old
					Playlist pl = loadPlaylist(playlist_filename, max_age);
					// Any cancel flag discards the result, even a playlist that loaded
					// successfully.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// playlist fetched
						if (pl != null) {
							// broadcast intent to any interested parties --- playlist fetched
							if (pl != null) {
								Intent intent1 = new Intent();
								intent1.setAction(Action_PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// This is stored before sending, so receivers calling
								// getLoadedPlaylist see this playlist.
								loadedPlaylist = pl;
								intent1.putExtra(Extra_FILENAME, playlist_filename);
								intent1.putExtra(Extra_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(intent1);
							}
						}
						// playlist NOT fetched, broadcast an error intent
						else {
							Intent intent1 = new Intent();
							intent1.setAction(Action_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intent1.putExtra(Extra_STATUS, status.name());
							intent1.putExtra(Extra_FILENAME, playlist_filename);
							broadcastManager.sendBroadcast(intent1);
						}
					}
					// playlist load was cancelled
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist_filename, null);
					}
				}
				// no playlist file to load
				else {
					// A null or empty filename ends here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist_filename, null);
				}
			}

			// expand
			else if (Action_EXPAND.equals(action))
			{
				// expanding
				setStatus(PlaylistStatus.EXPANDING);

				// grab loaded playlist, insist one exists
				Playlist pl = loadedPlaylist;
				if (pl != null)
				{
					// handle intent --- obtain resources IDs of static playlist extensions
					final String playlist_id = pl.id;
					// Missing IDs default to 0, which names no resource, so getStringArray below
					// throws Resources.NotFoundException. All four extras are required.
					final int files_res_id = intent.getIntExtra(Extra_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(Extra_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(Extra_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(Extra_TRACK_TYPES_RES_ID, 0);
					final String playlist_filename = intent.getStringExtra(Extra_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save_playlist_after_expanding = (!"".equals(playlist_filename)) && intent.getBooleanExtra(Extra_SAVE_AFTER_EXPANDING, false);

					// expand the playlist by adding in resource text
					Playlist expanded_playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						// obtain package resources
						final Resources res = getResources();
						if (res != null)
						{
							// expand playlist
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null)
							{
								// obtain static text from package resources
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);

								// copy the playlist properties into the expander
								expander.creator = pl.creator;
								expander.info = pl.info;
								expander.image = pl.image;
								expander.annotation = pl.annotation;
								expanded_playlist = expander.addTracks(files,
															   titles,
															   descriptions,
															   track_types)
															.build();
							}
						}
					}

					// if an interested party requested cancel then broadcast error
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}

					// expanded playlist successfully
					else if (expanded_playlist != null) {
						// expanded
						setStatus(PlaylistStatus.EXPANDED);

						// notify all audioservices of the expanded playlist
						AudioService.onPlaylistExpanded(expanded_playlist);

						// loaded an expanded playlist, broadcast playlist expanded intent to any interested party
						if (expanded_playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(Action_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers read the
							// expanded one.
							loadedPlaylist = expanded_playlist;
							intent1.putExtra(Extra_PLAYLIST_ID, expanded_playlist.id);
							broadcastManager.sendBroadcast(intent1);
						}

						// caller requested that playlist be saved
						if (save_playlist_after_expanding) savePlaylist(expanded_playlist, playlist_filename);
					}
					// no expanded playlist, broadcast error intent
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				// no playlist to expand
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// save
			else if (Action_SAVE.equals(action))
			{
				// saving
				setStatus(PlaylistStatus.SAVING);

				// handle intent --- obtain filename to save
				final String playlist_filename = intent.getStringExtra(Extra_FILENAME);

				// save current playlist to disk
				savePlaylist(loadedPlaylist, playlist_filename);
			}

			// cancel
			else if (Action_CANCEL.equals(action)) {
				// handled in onStartCommand(...)
			}
		}
	}


	/**
	 * CANCEL must be caught here. onStartCommand runs on the main thread as each intent arrives,
	 * while onHandleIntent would only reach it after the running job finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle cancellations
		if (intent != null) {
			final String action = intent.getAction();

			// cancel
			if (Action_CANCEL.equals(action)) {
				// set object state
				cancelled = true;
				// Switching the loader to CANCELLED and cancelling the expander is what stops work
				// already running on the worker thread.
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();

				// stop service
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/* ********************************************************************** */
	/* ********************************* Helpers **************************** */
	/* ********************************************************************** */

	private Playlist loadPlaylist(String playlist_filename, long max_age)
	{
		// Returns the playlist only when it loaded and is fresh enough. Otherwise it returns null
		// and leaves the reason in status.
		Playlist pl = null;

		// create a playlist from the embedded playlist file
		// but only if the playlist file has been fetched within
		// the re-fetch time requirement of the embedded playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus error;
			// FileNotFoundException must be caught before IOException, its superclass, or the
			// compiler rejects the catch.
			try
			{
				// try to read the playlist from the file
				final long current_time = System.currentTimeMillis();
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				loader.open(this, playlist_filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// new or fresh playlist refet time requirement?
					final long fetch_age = current_time - loader.timestamp;
					// Example: with max_age 86,400,000, a file fetched 25 hours ago gives
					// fetch_age 90,000,000, so the result is STALE and null. A negative age, a
					// fetch time after now, also counts as stale.
					if (max_age <= 0 || (0 <= fetch_age && fetch_age <= max_age)) {
						// grab the loaded playlist
						pl = loader.load(this);
						setStatus(PlaylistStatus.FRESH);

						// notify all audioservices of the loaded playlist
						AudioService.onPlaylistLoaded(pl);
					}
					// stale playlist refet time requirement
					else {
						// playlist stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// return result
				return pl;
			}
			catch (FileNotFoundException fnfe) {
				// exception --- could not find the file
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				// exception --- unknown
				ioe.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			// error
			setStatus(error);
		}

		// return result
		return pl;
	}


	/**
	 * Saves through a new loader held in the field, so CANCEL can reach it, though onDestroy
	 * spares it while SAVING. Every exit other than success ends in ERROR_SAVING and an error
	 * broadcast, including a null playlist or an empty filename.
	 */
	private void savePlaylist(Playlist pl, String playlist_filename)
	{
		if (pl != null && playlist_filename != null && !"".equals(playlist_filename)) {
			// store playlist in file
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, playlist_filename);
					setStatus(PlaylistStatus.SAVED);

					// broadcast playlist saved intent
					Intent intent = new Intent();
					intent.setAction(Action_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Extra_FILENAME, playlist_filename);
					broadcastManager.sendBroadcast(intent);
					// Skips the error path below.
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlist_filename, null);
	}


	/* ********************************************************************** */
	/* ******************************** Mutators ************************** */
	/* ********************************************************************** */

	// set state of manager and persist that state in state memory
	private void setStatus(PlaylistStatus status) {
		// set status
		this.status = status;

		// store state in state memory
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// save status in state memory
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus on any thread sees the value once
				// setStatus returns.
				editor.commit();
			}
		}
	}


	/* ********************************************************************** */
	/* ****************************** Notifications ************************* */
	/* ********************************************************************** */

	private void broadcastError(String playlist_filename, String playlist_id) {
		// broadcast an error intent to any interested parties
		Intent intent1 = new Intent();
		intent1.setAction(Action_PLAYLIST_ERROR);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers set the status before calling this.
		intent1.putExtra(Extra_STATUS, status.name());
		if (playlist_filename != null) intent1.putExtra(Extra_FILENAME, playlist_filename);
		if (playlist_id != null) intent1.putExtra(Extra_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent1);
	}


	/* ********************************************************************** */
	/* ********************************** Queries *************************** */
	/* ********************************************************************** */

	static boolean isExpanding(ContextWrapper context_wrapper) {
		return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read the stored status, so they answer without a running service and reflect the last
	 * status written. EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here too.
	 */
	static boolean isSaving(ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
