/*
 * Keeps an in-memory cache map of downloaded audio for the current list file and hands downloads,
 * loads, saves and list updates to separate services, following their results through local
 * broadcasts. onCreate registers four receivers. Downloader results update item status and the
 * pending set, loader results swap in or merge the current map, saver results free the saving slot
 * and run a queued load, and updater results finish downloads recorded for other lists. Maps for
 * each list file sit in a static table keyed by file name, so switching back can reuse one already
 * in memory. A counter of started downloads keeps the service in the foreground, and changes are
 * saved when the counter reaches zero.
 */
package com.nordeto.exoalbumtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller calls act on whichever map cacheMap holds when they run; switching lists replaces
 * that map, so the same key can give different answers before and after a switch.
 */
public class AudioCacheService extends Service implements AudioCacheController
{


	/**
	 * Each receiver field is null until onCreate registers it and is set back to null in
	 * onDestroy, so each receiver is registered at most once per instance.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * An empty name means no list has been chosen yet; switchCache then switches with merge so
	 * items gathered so far carry into the first list.
	 */
	private String currentFileName = "";

	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused. The foreground notification and the progress notification are both
	 * built from it under the same notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the load in flight, or empty when none is running. loadCache skips a request for
	 * this same name, and loader results for any other name are ignored.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight, or empty when none is running. startSaving skips a second
	 * request for this same name, and saver results for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * A load to start after the running save reports back. Each saver result runs it through
	 * loadCache and then clears it, and any load of the same name also clears it.
	 */
	private String queuedLoadFileName = "";

	/**
	 * Static, so it outlives a single service instance. putCacheMap creates it on first use; until
	 * then getCacheMap returns null for every key.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public void onCreate ( )
	{
		super.onCreate( );
		// Must be set before the receivers register and before anything broadcasts, since
		// statusBroadcaster and the broadcast helpers use it.
		localBroadcaster = LocalBroadcastManager.getInstance( this );

		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		// Notification channels exist only from API 26. The "audio_cache" id must match the one
		// getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
		// and has no badge, lights or vibration.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel channel = new NotificationChannel( "audio_cache"
					, getString( R.string.audio_manager_notification_channel )
					, NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// The field initializer has already made a map; it is replaced here only when it is null
		// or the shared EMPTY_MAP instance.
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP )
		{
			cacheMap = new AudioCacheMap( deleteListener );
		}
		// 缓存状态改变的广播发送
		cacheMap.statusListener = statusBroadcaster;

		if ( downloaderReceiver == null )
		{
			// Covers the five FileDownloader results that FileDownloaderReceiver branches on.
			IntentFilter filter = new IntentFilter( "com.nordeto.exoalbumtop.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.nordeto.exoalbumtop.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.nordeto.exoalbumtop.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.nordeto.exoalbumtop.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.nordeto.exoalbumtop.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver( );
			if ( downloaderReceiver != null )
			{
				localBroadcaster.registerReceiver( downloaderReceiver, filter );
			}
		}

		if ( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.nordeto.exoalbumtop.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver( );
			if ( saverReceiver != null )
			{
				localBroadcaster.registerReceiver( saverReceiver, filter );
				// Starts with no save in flight, so the first startSaving call is not skipped.
				savingFileName = "";
			}
		}
		if ( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver( );
			if ( loaderReceiver != null )
			{
				localBroadcaster.registerReceiver( loaderReceiver, filter );
				// Starts with no load in flight, so the first loadCache call is not skipped.
				loadingFileName = "";
			}
		}
		if ( updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver( );
			if ( updaterReceiver != null )
			{
				localBroadcaster.registerReceiver( updaterReceiver, filter );
			}
		}
	}


	/**
	 * Handles AudioCacheUpdater results. The downloader receiver starts that service when a
	 * finished download belongs to a list other than the current one. SAVED always re-announces
	 * the download to the app. All three results free the key and lower the counter, but only when
	 * the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( final Context context, final Intent intent )
		{
			final String action = intent.getAction( );
			if ( "com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.KEY" );
				if ( key != null && key.length( ) > 0 )
				{
					String path = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.PATH" );
					// The PendingIntent is fired when autoplay is requested; a cancelled
					// PendingIntent is ignored.
					if ( intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY", false ) )
					{
						PendingIntent startPlaying = intent.getParcelableExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY_INTENT" );
						if ( startPlaying != null )
						{
							try { startPlaying.send( ); } catch ( PendingIntent.CanceledException ignored ) { }
						}
					}
					// When the key is in cacheMap but the broadcast named another list, the
					// downloader receiver has already removed it from the pending set, so SAVED
					// takes the branch that only broadcasts.
					if ( isPendingDownload( key ) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded( key, path );
						activeDownloadCount--;
						// The clamp to zero covers keys that became pending through a DOWNLOADING
						// broadcast and so never raised the counter in startDownload.
						if ( activeDownloadCount <= 0 )
						{
							activeDownloadCount = 0;
							// Changes are saved before the foreground state is left;
							// stopForeground(true) also removes the notification.
							saveIfChanged( );
							stopForeground( true );
						}
					}
					else
					{
						broadcastDownloaded( key, path );
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.KEY" );
				// Nothing is counted down unless the key is still pending, so a repeated CANCELLED
				// for the same key has no effect.
				if ( fromUri != null && fromUri.length( ) > 0 && isPendingDownload( fromUri ) )
				{
					if ( pendingDownloads != null )
					{
						pendingDownloads.remove( fromUri );
						if ( pendingDownloads.isEmpty( ) )
						{
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if ( activeDownloadCount <= 0 )
					{
						activeDownloadCount = 0;
						saveIfChanged( );
						stopForeground( true );
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				String fromUri = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.KEY" );
				// Same guard as CANCELLED: only a key that is still pending frees its slot.
				if ( fromUri != null && fromUri.length( ) > 0 && isPendingDownload( fromUri ) )
				{
					if ( pendingDownloads != null )
					{
						pendingDownloads.remove( fromUri );
						if ( pendingDownloads.isEmpty( ) )
						{
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if ( activeDownloadCount <= 0 )
					{
						activeDownloadCount = 0;
						saveIfChanged( );
						stopForeground( true );
					}
				}
			}
		}
	}


	/**
	 * inCurrentList is true when the broadcast names the current list file. A null name leaves it
	 * false. Events for keys present in cacheMap are also handled when the name differs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( final Context context, final Intent intent )
		{
			final String action = intent.getAction( );
			String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.AUDIO_CACHE_FILENAME" );
			boolean inCurrentList = false;	// 不属于APP当前列表
			if ( fileName != null && fileName.equals( currentFileName ) )
			{
				inCurrentList = true;
			}
			// This is a plain if, not part of the else-if chain below, so the DOWNLOADED test
			// still runs afterward; the actions differ, so at most one branch matches.
			if ( "com.nordeto.exoalbumtop.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				// 只处理属于APP当前列表的Item
				String fileId = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" );
				// Only keys of the current list, or keys already in the current map, are tracked.
				if ( fileId != null && fileId.length( ) > 0 && ( inCurrentList || cacheMap.hasItem( fileId ) ) )
				{
					String path = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.TO_PATH" );
					cacheMap.setStatus( fileId, CacheItem.CacheItemStatus.DOWNLOADING );

					// Marking the key as pending lets later results count it down and makes
					// startDownload treat a repeat request as already running.
					addPendingDownload( fileId );

					// Re-announces the event under the AudioCache action, with the same key and
					// target path.
					Intent downloadingIntent = new Intent( );
					downloadingIntent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.DOWNLOADING" );
					downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
					downloadingIntent.putExtra( "com.nordeto.exoalbumtop.extra.FROM_URI", fileId );
					downloadingIntent.putExtra( "com.nordeto.exoalbumtop.extra.TO_PATH", path );
					localBroadcaster.sendBroadcast( downloadingIntent );
				}
			}
			if ( "com.nordeto.exoalbumtop.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String fileId = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" );
				if ( fileId != null && fileId.length( ) > 0 )
				{
					// 只处理属于APP当前列表的Item
					if ( inCurrentList || cacheMap.hasItem( fileId ) )
					{
						String path = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.TO_PATH" );

						// The cached flag is set before the status, so anything reacting to the
						// DOWNLOADED status already sees the item as cached.
						cacheMap.setFlag( fileId, true );
						cacheMap.setStatus( fileId, CacheItem.CacheItemStatus.DOWNLOADED );

						if ( intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY", false ) )
						{
							PendingIntent startPlaying = intent.getParcelableExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY_INTENT" );
							if ( startPlaying != null )
							{
								try { startPlaying.send( ); } catch ( PendingIntent.CanceledException ignored ) { }
							}
						}

						// 本地发起的下载
						boolean localCount = inCurrentList || isPendingDownload( fileId );

						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( fileId );

							if ( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded( fileId, path );

						// Only downloads counted as local lower the counter, so a finish for
						// another list's key that this service never tracked leaves it unchanged.
						if ( localCount )
						{
							activeDownloadCount--;
							if ( activeDownloadCount <= 0 )
							{
								activeDownloadCount = 0;
								saveIfChanged( );
								stopForeground( true );
							}
						}
					}
					// 不属于APP当前列表，只影响其他列表
					if ( !inCurrentList )
					{
						String path = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.TO_PATH" );
						if ( fileName != null && fileName.length( ) > 0 && fileId != null && fileId.length( ) > 0 && path != null && path.length( ) > 0 )
						{
							// Hands the finished download to AudioCacheUpdater so that the other
							// list file records it. Its result comes back to
							// AudioCacheUpdaterReceiver.
							Intent updateIntent = new Intent( "com.nordeto.exoalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED", null
									, getApplicationContext( ), AudioCacheUpdater.class );

							// 传递其他参数
							if ( intent != null )
							{
								// All incoming extras are copied first, including AUTOPLAY and
								// AUTOPLAY_INTENT when the downloader sent them. The puts below
								// then overwrite the name, key and path.
								updateIntent.putExtras( intent.getExtras( ) );
							}

							// 传递覆盖关键参数
							updateIntent.putExtra( "com.nordeto.exoalbumtop.extra.AUDIO_CACHE_FILENAME", fileName );
							updateIntent.putExtra( "com.nordeto.exoalbumtop.extra.KEY", fileId );
							updateIntent.putExtra( "com.nordeto.exoalbumtop.extra.PATH", path );

							ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
						}
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String fileId = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" );
				if ( fileId != null && fileId.length( ) > 0 )
				{
					// 只处理属于APP当前列表的Item
					if ( inCurrentList || cacheMap.hasItem( fileId ) )
					{
						// Missing extras count as zero. Both values are cast to int for
						// setProgress.
						long filePos = intent.getLongExtra( "com.nordeto.exoalbumtop.extra.PROGRESS_BYTES", 0 );
						long fileSize = intent.getLongExtra( "com.nordeto.exoalbumtop.extra.TOTAL_BYTES", 0 );
						String fileTitle = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.TO_PATH" );
						if ( fileTitle != null )
						{
							// Keeps only the last path segment, e.g. "/x/cache/a.mp3" gives
							// "a.mp3". The backslash is tried only when there is no slash, and a
							// string with neither is kept whole.
							int pos = fileTitle.lastIndexOf( '/' );
							if ( pos < 0 ) pos = fileTitle.lastIndexOf( '\\' );
							if ( pos >= 0 ) fileTitle = fileTitle.substring( pos + 1 );
						}
						else
						{
							fileTitle = "";
						}
						Notification notification = getNotificationBuilder( )
								.setContentText( fileTitle )
								.setProgress( (int) fileSize, (int) filePos, false )
								.build( );
						// Posting under the foreground notification id replaces that notification
						// in place instead of adding a second one.
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String fileId = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" );
				if ( fileId != null && fileId.length( ) > 0 )
				{
					// 只处理属于APP当前列表的Item
					if ( inCurrentList || cacheMap.hasItem( fileId ) )
					{
						// The status changes only for a tracked key, while the counter below also
						// runs for any key of the current list. The two conditions are separate.
						cacheMap.setStatus( fileId, CacheItem.CacheItemStatus.CANCELLED );
					}
					if ( inCurrentList || isPendingDownload( fileId ) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( fileId );
							if ( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if ( activeDownloadCount <= 0 )
						{
							activeDownloadCount = 0;
							saveIfChanged( );
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.nordeto.exoalbumtop.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String fileId = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" );
				if ( fileId != null && fileId.length( ) > 0 )
				{
					// 只处理属于APP当前列表的Item
					if ( inCurrentList || cacheMap.hasItem( fileId ) )
					{
						// Same split as CANCELLED: the status and the error broadcast need a
						// tracked key, and counting down needs the current list or a pending key.
						cacheMap.setStatus( fileId, CacheItem.CacheItemStatus.ERROR );

						final String errorMessage = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.ERROR_MESSAGE" );
						// A supplied message goes out in ERROR_MESSAGE, with the key in FILE.
						if ( errorMessage != null && errorMessage.length( ) > 0 )
						{
							broadcastFileError( fileId, errorMessage );
						}
						else
						{
							broadcastError( );
						}
					}
					if ( inCurrentList || isPendingDownload( fileId ) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( fileId );
							if ( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if ( activeDownloadCount <= 0 )
						{
							activeDownloadCount = 0;
							saveIfChanged( );
							stopForeground( true );
						}
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheLoader results. A plain load is applied only when it names the current
	 * file. A MERGE_AND_DELETE load folds the current map into the loaded one, deletes the loaded
	 * list's file and marks its name not found. Cancel and error results matter only for the load
	 * recorded in loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			final String action = intent.getAction( );
			if ( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				if ( fileName != null && fileName.length( ) > 0 )
				{
					if ( intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.MERGE_AND_DELETE", false ) )
					{
						boolean deleteForFreshness = false;
						if ( fileName.length( ) > 0 && !fileName.equals( currentFileName ) )
						{
							// 将当前列表合并进已加载的列表，并以其作为当前列表
							AudioCacheMap cacheMap = getCacheMap( fileName );
							if ( cacheMap != null )
							{
								if ( cacheMap != null )
								{
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = statusBroadcaster;
									// The current map's items go into the loaded map unless both
									// are the same object.
									if ( cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null )
									{
										cacheMap.mergeFrom( AudioCacheService.this.cacheMap );
									}
									// The loaded map becomes current and is stored under the
									// unchanged current name. Example: with "a" current and "b"
									// merged, b's map holds both lists' items under "a", and the
									// "b" entry and file are removed below.
									AudioCacheService.this.cacheMap = cacheMap;
									// 更新Map哈希表中的当前文件名对应Map
									AudioCacheService.putCacheMap( currentFileName, AudioCacheService.this.cacheMap );
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File cacheFileHandle = getFileStreamPath( fileName );
								String cacheFilePath = cacheFileHandle.getAbsolutePath( );

								if ( cacheFileHandle.exists( ) )
								{
									// 删除已合并的缓存文件
									new FileDeleteTask( new FileDeleteTask.FileDeleteCallback( )
									{
										@Override
										public void onFinished ( boolean deleteSuccess )
										{
										}
									} ).execute( cacheFilePath );
								}

								// Marks the name so later mergeAndDeleteCache calls skip it.
								markNotFound( AudioCacheService.this, fileName );

								if ( fileName.length( ) > 0 && cacheMaps != null )
								{
									cacheMaps.remove( fileName );
								}

								deleteForFreshness = true;
							}
						}
						if ( deleteForFreshness )
						{
							// Bumping the change time makes hasChangesSinceSave true, so the next
							// saveIfChanged writes the merged map under the current name.
							lastChangeTime = System.currentTimeMillis( );

							broadcastLoaded( fileName );
						}
					}
					else if ( fileName.equals( currentFileName ) )
					{
						// When the table holds a different map for this name than cacheMap, items
						// gathered in the current map while loading are merged into it before it
						// becomes current.
						switchCurrentCache( fileName, true );

						if ( fileName.equals( queuedLoadFileName ) )
						{
							queuedLoadFileName = "";
						}

						lastChangeTime = System.currentTimeMillis( );

						broadcastLoaded( fileName );

						// Reached only when the name is current; a load result for another name
						// leaves loadingFileName as it was.
						loadingFileName = "";
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				if ( fileName != null && fileName.equals( loadingFileName ) )
				{
					broadcastCancelled( fileName );
					loadingFileName = "";
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				// A missing merge source is only marked, so later merges of it are skipped; a null
				// name is ignored inside markNotFound.
				if ( intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.MERGE_AND_DELETE", false ) )
				{
					markNotFound( AudioCacheService.this, fileName );
				}
				else
				{
					// A plain load that finds no file is reported as a generic error, but only
					// when it is the load in flight.
					if ( fileName != null && fileName.equals( loadingFileName ) )
					{
						broadcastError( );
						loadingFileName = "";
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				if ( intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.MERGE_AND_DELETE", false ) )
				{
					// 不提醒
				}
				else
				{
					if ( fileName != null && fileName.equals( loadingFileName ) )
					{
						broadcastError( );
						loadingFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Writes the flag to a private preferences file named after this class, under the key
	 * "notfound_" plus the name; for example "b" gives "notfound_b". apply writes it
	 * asynchronously. mergeAndDeleteCache reads the flag, and nothing in this class removes it.
	 */
	private static void markNotFound(Context context, String fileName) {
		if ( fileName != null && fileName.length( ) > 0 )
		{
			SharedPreferences sp = context.getSharedPreferences( AudioCacheService.class.getSimpleName( ), MODE_PRIVATE );
			if ( sp != null )
			{
				SharedPreferences.Editor editor = sp.edit( );
				if ( editor != null )
				{
					editor.putBoolean( "notfound_" + fileName, true );
					editor.apply( );
				}
			}
		}
	}


	/**
	 * Handles AudioCacheSaver results for the name being saved. Each outcome frees the saving slot
	 * and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction( );
			if ( "com.nordeto.exoalbumtop.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				if ( fileName != null && fileName.equals( savingFileName ) )
				{
					// Recorded when the result arrives, so hasChangesSinceSave compares the last
					// change with the last completed save.
					lastSaveTime = System.currentTimeMillis( );
					Intent savedIntent = new Intent( );
					savedIntent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.SAVED" );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					savedIntent.putExtra( "com.nordeto.exoalbumtop.extra.FILENAME", fileName );
					localBroadcaster.sendBroadcast( savedIntent );
					savingFileName = "";
					if ( queuedLoadFileName != null && queuedLoadFileName.length( ) > 0 )
					{
						// loadCache clears queuedLoadFileName itself when the names match; the
						// next line clears it in any case.
						loadCache( queuedLoadFileName );
						queuedLoadFileName = "";
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				if ( fileName != null && fileName.equals( savingFileName ) )
				{
					broadcastCancelled( fileName );
					savingFileName = "";
					if ( queuedLoadFileName != null && queuedLoadFileName.length( ) > 0 )
					{
						loadCache( queuedLoadFileName );
						queuedLoadFileName = "";
					}
				}
			}
			else if ( "com.nordeto.exoalbumtop.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
				if ( fileName != null && fileName.equals( savingFileName ) )
				{
					broadcastError( );
					savingFileName = "";
					if ( queuedLoadFileName != null && queuedLoadFileName.length( ) > 0 )
					{
						loadCache( queuedLoadFileName );
						queuedLoadFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Returns null for a null or empty key, or while the table has not been created.
	 */
	public static AudioCacheMap getCacheMap( String key )
	{
		if ( key != null && key.length( ) > 0
				&& cacheMaps != null )
		{
			return cacheMaps.get( key );
		}
		return null;
	}
	/**
	 * ConcurrentHashMap does not accept null values, so a null map removes the entry. An empty key
	 * is ignored, and the table is created on the first non-empty key.
	 */
	public static void putCacheMap( String key, AudioCacheMap cacheMap )
	{
		if ( key != null && key.length( ) > 0 )
		{
			if ( cacheMaps == null )
			{
				cacheMaps = new ConcurrentHashMap<>( );
			}
			if ( cacheMaps != null )
			{
				if ( cacheMap != null )
				{
					cacheMaps.put( key, cacheMap );
				}
				else
				{
					cacheMaps.remove( key );
				}
			}
		}
	}


	/**
	 * Saves the current list only when a change came after the last completed save; startSaving
	 * ignores an empty current name.
	 */
	private void saveIfChanged( )
	{
		if ( hasChangesSinceSave( ) )
		{
			saveCache( currentFileName );
		}
	}


	/**
	 * Example: with "a" current, switching to "b" stores a's map under "a", starts saving "a",
	 * then makes "b" current without merging. Switching to the current name does nothing. When
	 * cacheMap is null, the old map is neither stored nor saved.
	 */
	public final void switchCache ( String fileName )
	{
		if ( fileName.length( ) > 0 )
		{
			if ( cacheMap != null )
			{
				// 相同则忽略
				if ( fileName.equals( currentFileName ) )
				{
					return;
				}
				// 尚无当前列表时直接切换并合并
				if ( currentFileName == null || currentFileName.length( ) <= 0 )
				{
					switchCurrentCache( fileName, true );
					return;
				}
				// 后台保存旧Map
				putCacheMap( currentFileName, cacheMap );
				saveCache( currentFileName );
			}

			switchCurrentCache( fileName, false );
		}
	}
		/**
		 * With no map for the name in the table, a new map is made current, stored under the name
		 * and filled by an asynchronous load. The loader receiver applies that load only if the
		 * name is still current when it arrives. An existing map gets this service's listeners
		 * back, because onDestroy detaches them, and it absorbs the current map when merge is set.
		 */
		private void switchCurrentCache ( String fileName, boolean merge )
		{
			// 初始化或尝试加载新数据
			AudioCacheMap cacheMap = getCacheMap( fileName );
			if ( cacheMap == null )
			{
				this.cacheMap = new AudioCacheMap( deleteListener );
				this.cacheMap.statusListener = statusBroadcaster;
				// 文件未加载前采用新Map
				putCacheMap( fileName, this.cacheMap );

				// 加载文件数据
				loadCache( fileName );
			}
			else
			{
				cacheMap.deleteListener = deleteListener;
				cacheMap.statusListener = statusBroadcaster;
				if ( merge && this.cacheMap != null && cacheMap != this.cacheMap )
				{
					cacheMap.mergeFrom( this.cacheMap );
				}
				this.cacheMap = cacheMap;
			}
			// Set after loadCache is called; the load result comes back later through the loader
			// receiver, which compares it with this name.
			currentFileName = fileName;
		}


	/**
	 * Keys of downloads in progress. Every removal sets the set back to null once it is empty, so
	 * null means no downloads are pending.
	 */
	private Set<String> pendingDownloads;
	private void addPendingDownload ( String fileId )
	{
		if ( pendingDownloads == null )
		{
			pendingDownloads = new ArraySet<>( );
		}
		pendingDownloads.add( fileId );
	}
	final boolean isPendingDownload ( String fileId )
	{
		// Safe to call with a null key or while no set exists; both return false.
		return pendingDownloads != null && fileId != null && pendingDownloads.contains( fileId );
	}

	/**
	 * Both times are in milliseconds and start at zero, so nothing counts as changed until a
	 * status change, load or merge sets lastChangeTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	// 将另一缓存列表文件合并到当前列表，并删除该文件
	public final void mergeAndDeleteCache ( String fileName )
	{
		// A name flagged by markNotFound is not requested again. The request uses the
		// MERGE_AND_DELETE flag and does not set loadingFileName, so it neither blocks nor is
		// blocked by a plain load.
		if ( fileName.length( ) > 0 )
		{
			boolean notFound = false;
			if ( fileName.length( ) > 0 )
			{
				SharedPreferences sp = getSharedPreferences( AudioCacheService.class.getSimpleName( ), MODE_PRIVATE );
				if ( sp != null )
				{
					notFound = sp.getBoolean( "notfound_" + fileName, false );
				}
			}
			if ( !notFound )
			{
				if ( fileName.equals( currentFileName ) )
				{// 如果相同则无处可合并
					return;
				}
				Intent intent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.FILENAME", fileName );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.MERGE_AND_DELETE", true );
				startService( intent );
			}
		}
	}

	/**
	 * loadingFileName is set before the service starts, so a second request for the same name made
	 * before the result arrives is skipped.
	 */
	final void loadCache( String fileName )
	{
		if ( fileName != null && fileName.length( ) > 0 )
		{
			if ( !fileName.equals( loadingFileName ) )   // （虽然开始读取，但没有结束）
			{
				Intent intent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.FILENAME", fileName );
				loadingFileName = fileName;
				startService( intent );

				if ( fileName.equals( queuedLoadFileName ) )
				{
					queuedLoadFileName = "";
				}
			}
		}
	}

	LocalBroadcastManager localBroadcaster;

	@Override
	public IBinder onBind ( Intent intent )
	{
		// Each bind returns a new binder wrapping this service.
		return new AudioCacheServiceBinder<>( this );
	}
	@Override
	public boolean onUnbind ( Intent intent )
	{
		// Returning true asks the system to call onRebind when a client later binds again.
		return true;
	}
	@Override
	public void onTaskRemoved ( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}
	@Override
	public void onLowMemory ( )
	{
		super.onLowMemory( );
	}


	/**
	 * Given to every map this service creates or adopts. A successful delete is reported as
	 * DELETED; a failed one as ERROR with the unable_to_delete_file message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener( )
	{
		@Override
		public void onDelete (String key, String path, boolean success )
		{
			if ( success )
			{
				broadcastDeleted( key, path );
			}
			else
			{
				broadcastFileError( key, getString( R.string.unable_to_delete_file, path ) );
			}
		}
	};
	/**
	 * Field initializers run in declaration order, so deleteListener above is already set when
	 * this map is built.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( deleteListener );
	/**
	 * Each status change bumps lastChangeTime, so the next saveIfChanged writes the list. It then
	 * broadcasts STATUS_CHANGE with the status name and the key, and forwards the change to the
	 * external listener when one is set.
	 */
	private AudioCacheController.StatusListener statusBroadcaster  = new AudioCacheController.StatusListener( )
	{
		@Override
		public void onStatusChanged (String key, CacheItem.CacheItemStatus status )
		{
			lastChangeTime = System.currentTimeMillis( );

			Intent intent = new Intent( );
			intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.nordeto.exoalbumtop.extra.STATUS", status.name( ) );
			intent.putExtra( "com.nordeto.exoalbumtop.extra.FILE", key );
			localBroadcaster.sendBroadcast( intent );
			if ( externalStatusListener != null )
			{
				externalStatusListener.onStatusChanged( key, status );
			}
		}
	};
	private AudioCacheController.StatusListener externalStatusListener;

	/**
	 * After onDestroy sets cacheMap to null, these queries return false, an empty path or
	 * CacheItem.empty() instead of reaching a map.
	 */
	@Override
	public final boolean hasItem( String key )
	{
		return cacheMap != null && cacheMap.hasItem( key );
	}
	@Override
	public final boolean isCached( String key )
	{
		return cacheMap != null && cacheMap.isCached( key );
	}
	@Override
	public final String getCachePath( String key )
	{
		return cacheMap != null ? cacheMap.getPath( key ) : "";
	}

	@Override
	public final CacheItem getCacheItem( String key )
	{
		return cacheMap != null ? cacheMap.getItem( key ) : CacheItem.empty( );
	}
	/**
	 * Returns false without a map or key, when NetworkChecker reports no network, or when the item
	 * is not cached. Otherwise it returns true: an empty path changes nothing, and a missing file
	 * only clears the flag and sets READY. An existing file is deleted asynchronously, and the
	 * outcome is applied in the callback.
	 */
	@Override
	public final boolean deleteCachedFile( final String fromUri )
	{
		if ( cacheMap == null
				|| fromUri == null || fromUri.length( ) <= 0
				|| !NetworkChecker.isAvailable( )
				|| !cacheMap.isCached( fromUri ) )
		{
			return false;
		}
		final String path = cacheMap.getPath( fromUri );
		if ( path == null || path.length( ) <= 0 )
		{
			return true;
		}
		if ( !new File( path ).exists( ) )
		{
			cacheMap.setFlag( fromUri, false );
			cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.READY );
			return true;
		}
		new FileDeleteTask( new FileDeleteTask.FileDeleteCallback( )
		{
			@Override
			public void onFinished ( boolean deleteSuccess )
			{
				// The callback reads the cacheMap field when it runs, not when the delete started.
				if ( deleteSuccess )
				{
					cacheMap.setFlag( fromUri, false );
					cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.READY );
					broadcastDeleted( fromUri, path );
				}
				else
				{
					broadcastFileError( fromUri, getString( R.string.unable_to_delete_file, path ) );
				}
			}
		} ).execute( path );
		return true;
	}
	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED result then comes
	 * back through FileDownloaderReceiver, which updates the status and the counter.
	 */
	@Override
	public final void cancelDownload( String fromUri )
	{
		if ( cacheMap == null
				|| fromUri == null || fromUri.length( ) <= 0 )
		{
			return;
		}
		CacheItem.CacheItemStatus status = cacheMap.getStatus( fromUri );
		if ( status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING )
		{
			Intent intent = new Intent( "com.nordeto.exoalbumtop.FileDownloader.action.CANCEL", null
					, this.getApplicationContext( ), FileDownloader.class );
			intent.putExtra( "com.nordeto.exoalbumtop.extra.FROM_URI", fromUri );
			intent.putExtra( "com.nordeto.exoalbumtop.extra.TIMESTAMP", System.currentTimeMillis( ) );
			intent.putExtra( "com.nordeto.exoalbumtop.extra.AUDIO_CACHE_FILENAME", currentFileName );

			startService( intent );
		}
	}
	@Override
	public final boolean downloadAudio ( String fromUri )
	{
		// A plain request: an existing cached copy is reused, and nothing plays on completion.
		return startDownload( fromUri, false, false, null );
	}
	/**
	 * Returns true when the key is already pending, when a cached file still exists, or when a
	 * download was started. It returns false for a missing map or key, or when there is no
	 * network.
	 */
	@Override
	public final boolean startDownload( String fromUri, boolean enforce, boolean autoplay, PendingIntent startPlaying )
	{
		// 已在下载中
		if ( isPendingDownload( fromUri ) )
		{
			return true;
		}

		Notification notification = getNotificationBuilder( )
				.setContentText( "" )
				.build( );

		// The foreground is started before any other check, as a service started in the
		// foreground must. The counter is raised only when FileDownloader is started, and
		// DOWNLOADED, CANCELLED and ERROR results lower it. When it reaches zero, changes are
		// saved and the foreground state is left; a call that starts no download leaves it
		// when none is running.
		startForeground( R.id.audio_download_notification, notification );

		if ( cacheMap != null && fromUri != null && fromUri.length( ) > 0 )
		{
			// 文件已缓存且存在时无需下载
			if ( !enforce && cacheMap.isCached( fromUri ) )
			{
				String path = cacheMap.getPath( fromUri );
				if ( new File( path ).exists( ) )
				{
					cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.READY );
					Intent intent = new Intent( );
					intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.ALREADY_IN_CACHE" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.nordeto.exoalbumtop.extra.FROM_URI", fromUri );
					intent.putExtra( "com.nordeto.exoalbumtop.extra.TO_PATH", path );
					localBroadcaster.sendBroadcast( intent );
					// The foreground notification is shared with running downloads, so it is
					// removed only when none is counted.
					if ( activeDownloadCount <= 0 )
					{
						stopForeground( true );
					}
					return true;
				}
			}
			if ( NetworkChecker.isAvailable( ) )
			{
				cacheMap.setStatus( fromUri, CacheItem.CacheItemStatus.QUEUED );
				// The directory is created before the path is made, and the stored path is read
				// back for TO_PATH.
				new File( cacheMap.getDirectory( ) ).mkdirs( );
				final String path = cacheMap.createPath( fromUri );
				cacheMap.setPath( fromUri, path );
				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.FROM_URI", fromUri );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.TO_PATH", cacheMap.getPath( fromUri ) );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY", autoplay );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.AUDIO_CACHE_FILENAME", currentFileName );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.TIMESTAMP", System.currentTimeMillis( ) );
				if ( startPlaying != null )
				{
					intent.putExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY_INTENT", startPlaying );
				}
				// The downloader is told not to overwrite an existing file and to reject text/html
				// responses.
				intent.putExtra( "com.nordeto.exoalbumtop.extra.OVERWRITE", false );

				final String[] unacceptableMimeTypes = { "text/html" };
				intent.putStringArrayListExtra( "com.nordeto.exoalbumtop.extra.UNACCEPTABLE_MIME_TYPES"
						, new ArrayList<>( Arrays.asList( unacceptableMimeTypes ) ) );

				// The counter rises only here, once per started download; each DOWNLOADED,
				// CANCELLED or ERROR result for a local key lowers it again.
				activeDownloadCount++;
				startService( intent );
				addPendingDownload( fromUri );
				return true;
			}
		}

		if ( activeDownloadCount <= 0 )
		{
			stopForeground( true );
		}
		return false;
	}

	private NotificationCompat.Builder getNotificationBuilder ( )
	{
		// The builder is shared, so text and progress set by one caller remain for the next build
		// unless overwritten; startDownload resets only the text.
		if ( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), "audio_cache" )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( NotificationCompat.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * With no current map, all three setters do nothing.
	 */
	@Override
	public final void setItemProgress( String key, int progress )
	{
		if ( cacheMap != null )
		{
			cacheMap.setProgress( key, progress );
		}
	}

	@Override
	public final void setItemStatus( String key, CacheItem.CacheItemStatus status )
	{
		if ( cacheMap != null )
		{
			cacheMap.setStatus( key, status );
		}
	}

	@Override
	public final void setItemFlag( String key, boolean flag )
	{
		if ( cacheMap != null )
		{
			cacheMap.setFlag( key, flag );
		}
	}

	final void broadcastError ( )
	{
		Intent intent = new Intent( );
		intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// An empty FILE value means the error names no particular item.
		intent.putExtra( "com.nordeto.exoalbumtop.extra.FILE", "" );
		localBroadcaster.sendBroadcast( intent );
	}
	/**
	 * Callers pass an item key as fileName; it goes out in FILE, next to the message.
	 */
	final void broadcastFileError( String fileName, String message )
	{
		Intent intent = new Intent( );
		intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.FILE", fileName );
		localBroadcaster.sendBroadcast( intent );
	}
	final void broadcastDownloaded( String fromUri, String toPath )
	{
		Intent intent = new Intent( );
		intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.FROM_URI", fromUri );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.TO_PATH", toPath );
		localBroadcaster.sendBroadcast( intent );
	}
	final void broadcastLoaded( String fileName )
	{
		Intent intent = new Intent( );
		intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.FILENAME", fileName );
		localBroadcaster.sendBroadcast( intent );
	}
	final void broadcastCancelled( String fileName )
	{
		Intent intent = new Intent( );
		intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.FILENAME", fileName );
		localBroadcaster.sendBroadcast( intent );
	}
	final void broadcastDeleted( String fromUri, String toPath )
	{
		Intent intent = new Intent( );
		intent.setAction( "com.nordeto.exoalbumtop.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.FROM_URI", fromUri );
		intent.putExtra( "com.nordeto.exoalbumtop.extra.TO_PATH", toPath );
		localBroadcaster.sendBroadcast( intent );
	}

	/**
	 * Always saves the current map, under whatever name is given.
	 */
	private void saveCache( String fileName )
	{
		startSaving( fileName, cacheMap );
	}
		/**
		 * The map is stored in the static table under the name before AudioCacheSaver starts, and
		 * only the name travels in the intent. savingFileName is set before the start so that a
		 * repeat request is skipped.
		 */
		private void startSaving ( String fileName, AudioCacheMap cacheMap )
		{
			// 已经开始保存（但没有结束）时忽略
			if ( fileName != null && fileName.length( ) > 0 && cacheMap != null && !fileName.equals( savingFileName ) )
			{
				Intent intent = new Intent( AudioCacheService.this, AudioCacheSaver.class );
				putCacheMap( fileName, cacheMap );
				intent.putExtra( "com.nordeto.exoalbumtop.extra.FILENAME", fileName );
				savingFileName = fileName;
				ContextCompat.startForegroundService( this, intent );
			}
		}


	/**
	 * Receivers are unregistered first, so the result of the final save below is not seen here.
	 * savingFileName is reset before saving, so that save is not skipped as already in flight.
	 * Once the listeners are detached and cacheMap is nulled, the controller methods return their
	 * defaults.
	 */
	@Override
	public void onDestroy ( )
	{
		if ( downloaderReceiver != null )
		{
			localBroadcaster.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			localBroadcaster.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		if ( loaderReceiver != null )
		{
			localBroadcaster.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}
		if ( updaterReceiver != null )
		{
			localBroadcaster.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		saveIfChanged( );

		if ( cacheMap != null )
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy( );
	}
	/**
	 * START and SET_ITEM need no work. SAVE_CACHE and LOAD_CACHE fall back to the current file
	 * when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only after a change.
	 * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
	 * killed.
	 */
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		final String action = intent.getAction( );
		if ( action.equals( "com.nordeto.exoalbumtop.AudioCache.action.START" ) )
		{
			// 无需处理
		}
		else if ( action.equals( "com.nordeto.exoalbumtop.AudioCache.action.SAVE_CACHE" ) )
		{
			String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
			if ( ( fileName == null || fileName.length( ) == 0 ) && currentFileName != null && currentFileName.length( ) > 0 )
			{
				fileName = currentFileName;
			}
			if ( !intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.ONLY_IF_CHANGED", false ) || hasChangesSinceSave( ) )
			{
				saveCache( fileName );
			}
		}
		else if ( action.equals( "com.nordeto.exoalbumtop.AudioCache.action.LOAD_CACHE" ) )
		{
			String fileName = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FILENAME" );
			if ( ( fileName == null || fileName.length( ) == 0 ) && currentFileName != null && currentFileName.length( ) > 0 )
			{
				fileName = currentFileName;
			}
			loadCache( fileName );
		}
		else if ( action.equals( "com.nordeto.exoalbumtop.AudioCache.action.SET_ITEM" ) )
		{
			// 无需处理
		}
		else if ( action.equals( "com.nordeto.exoalbumtop.AudioCache.action.DOWNLOAD" ) )
		{
			String fromUri = intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY", false );
			PendingIntent startPlaying = intent.getParcelableExtra( "com.nordeto.exoalbumtop.extra.AUTOPLAY_INTENT" );
			startDownload( fromUri, overwrite, autoplay, startPlaying );
		}
		else if ( action.equals( "com.nordeto.exoalbumtop.AudioCache.action.DELETE" ) )
		{
			deleteCachedFile( intent.getStringExtra( "com.nordeto.exoalbumtop.extra.FROM_URI" ) );
		}
		return START_NOT_STICKY;
	}
		/**
		 * Number of downloads started by startDownload that have not yet reported a result;
		 * results clamp it so it never goes below zero.
		 */
		private int activeDownloadCount;
		/**
		 * Example: a change at time 1000 after a save at 900 gives true; once a save result at
		 * 1200 arrives, it gives false until the next change.
		 */
		private boolean hasChangesSinceSave( )
		{
			return lastChangeTime > lastSaveTime;
		}
}
