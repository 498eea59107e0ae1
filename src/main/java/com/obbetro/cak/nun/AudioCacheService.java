/*
 * Keeps an in-memory map from download URLs to cache entries and drives three helper services: a
 * file downloader, a saver and a loader for the map file. It listens for their broadcasts, updates
 * the map, and sends its own AudioCache broadcasts. Clients send intents handled by
 * onStartCommand, or bind and call download, deleteCachedFile, selectCache and the AudioCacheStore
 * methods, which all delegate to the current cache field. Only one cache file is loaded at a time:
 * selectCache saves the loaded file, records the new one as pending, and the saver receiver loads
 * the pending file when that save ends. The saving and loading flags and file names are shared
 * between the start methods and the receivers, so replies about other files are ignored.
 */
package com.obbetro.cak.nun;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obbetro.cak.nun.CacheItem.CacheState;
import com.obbetro.cak.nun.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/*
 * 
 * Download cache control service implementation.
 * This service allows using one cache file at a time.
 * It uses FileDownloader and AudioCacheMap classes.
 * 
 * Send "AudioCache.action.START" at the beginning,
 * "AudioCache.action.SAVE_CACHE" at exit (to flush cache to disk),
 * "AudioCache.action.DELETE" to delete and
 * "AudioCache.action.DOWNLOAD" to download.
 * 
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	/**
	 * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted there but
	 * change nothing.
	 */
	public static final String ACTION_START = "com.obbetro.cak.nun.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.obbetro.cak.nun.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.obbetro.cak.nun.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.obbetro.cak.nun.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.obbetro.cak.nun.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.obbetro.cak.nun.AudioCache.action.DELETE";
	/**
	 * Used by SAVE_CACHE and LOAD_CACHE whenever the intent has no non-empty FILENAME extra.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.obbetro.cak.nun_cache.dat";
	
	/**
	 * Set only when a matching LOADED reply arrives; while it is empty, selectCache loads directly
	 * instead of saving first, and onDestroy's startSaving does nothing.
	 */
	private String loadedFileName = "";
	/**
	 * Cleared when loadCache starts that file, when a LOADED reply names it, or when selectCache
	 * asks for the file that is already loaded.
	 */
	private String pendingFileName = ""; // will be loaded after saving current one
	
	/**
	 * Mirrors FileDownloader progress into the current map and re-broadcasts it under AudioCache
	 * action names; only URLs the current map already contains are acted on.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.obbetro.cak.nun.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				
				String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
				
				// A missing or empty URL, or one the current map does not hold, is dropped with no
				// status change and no broadcast.
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {
					
					String filePath = intent.getStringExtra("com.obbetro.cak.nun.extra.TO_PATH");
					
					cache.setStatus(fromUrl, CacheState.DOWNLOADING);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", filePath);
					sendBroadcast(broadcastIntent);
				}
			}
			
			if ("com.obbetro.cak.nun.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
				
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {
					
					String filePath = intent.getStringExtra("com.obbetro.cak.nun.extra.TO_PATH");
					
					// The completed flag is set before the status, so anything reacting to the
					// DOWNLOADED status change already sees the entry as completed.
					cache.setCompleted(fromUrl, true);
					cache.setStatus(fromUrl, CacheState.DOWNLOADED);
					
					// Carries the autoplay choice made in download() through the downloader and on
					// to receivers of the AudioCache DOWNLOADED broadcast.
					boolean autoplay = intent.getBooleanExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", filePath);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
				}
				
			} else if ("com.obbetro.cak.nun.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
				
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {
					
					// Only the status changes here; no AudioCache CANCELLED broadcast is sent for
					// a download.
					cache.setStatus(fromUrl, CacheState.CANCELLED);
				}
			} else if ("com.obbetro.cak.nun.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl)) {

					cache.setStatus(fromUrl, CacheState.ERROR);
					
					String errMessage = intent.getStringExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE");
					
					// A message from the downloader goes out in the FILE extra; without one,
					// broadcastError sends the same action with an empty FILE.
					if (errMessage != null && errMessage.length() > 0) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILE", errMessage);
						sendBroadcast(broadcastIntent);
						
					} else {
					
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Completes the save begun by startSaving. SAVED, CANCELLED and ERROR all clear the saving
	 * state and then load pendingFileName, so a switch requested through selectCache goes ahead
	 * even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.obbetro.cak.nun.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String file = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
				
				// Matching on savingFileName means only the outstanding save counts; a reply for
				// any other file is ignored.
				if (file != null && file.equals(savingFileName)) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILENAME", file);
					sendBroadcast(broadcastIntent);
					
					saving = false;
					savingFileName = "";
					
					// loadCache clears pendingFileName itself. The reset below also covers the
					// case where loadCache skips the request, for example because that file is
					// already loading.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						
						loadCache(pendingFileName);
						pendingFileName = "";
					}
					
				}
				
			} else if ("com.obbetro.cak.nun.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				String file = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
				
				if (file != null && file.equals(savingFileName)) {
					
					broadcastCancelled(file);
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
				
			} else if ("com.obbetro.cak.nun.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String file = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
				
				if (file != null && file.equals(savingFileName)) {
					
					broadcastError();
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
				
			}
		}
	}

	/**
	 * Installs a freshly loaded map, or ends the load on cancel or error. On CANCELLED and ERROR
	 * the previous map and loadedFileName stay as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.obbetro.cak.nun.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String file = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
				
				if (file != null && file.equals(loadingFileName)) {
					
					loadedFileName = file;
					// The parcelled map replaces the current one wholesale, so entries and
					// statuses of the previous map are dropped; the cast requires the extra to
					// hold an AudioCacheMap.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.obbetro.cak.nun.extra.AUDIO_CACHE");
					
					if (file.equals(pendingFileName)) {
						
						pendingFileName = "";
					}
					
					// Start watching loaded cache:
					
					cache.setListener(new StatusListener() {
						
						@Override
						public void onStatusChanged(String fromUrl, CacheState state) {
							
							// Same forwarding as the listener installed in onCreate. It is
							// attached again because the replaced map object is a different
							// instance.
							broadcastStatusChange(fromUrl, state);
							if (listener != null) {
								
								listener.onStatusChanged(fromUrl, state);
							}
						}
					});
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILENAME", file);
					sendBroadcast(broadcastIntent);
					
					// Loading state is cleared only after the LOADED broadcast, and only for the
					// reply that matches loadingFileName.
					loading = false;
					loadingFileName = "";
				}

			} else if ("com.obbetro.cak.nun.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				String file = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
				
				if (file != null && file.equals(loadingFileName)) {
					
					broadcastCancelled(file);
					
					loading = false;
					loadingFileName = "";
				}
				
			} else if ("com.obbetro.cak.nun.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				String file = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
				
				if (file != null && file.equals(loadingFileName)) {
					
					broadcastError();
					
					loading = false;
					loadingFileName = "";
				}
				
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Describes the one save in flight: startSaving skips a second request for the same name, and
	 * saver replies naming another file are ignored.
	 */
	private boolean saving;
	private String savingFileName;
	/**
	 * Same role for the one load in flight, checked by loadCache and by AudioCacheLoaderReceiver.
	 */
	private boolean loading;
	private String loadingFileName;
	/**
	 * Target of every AudioCacheStore delegate. It starts as an empty map, is replaced by each
	 * matching LOADED reply and is set to null in onDestroy, which is why every delegate checks
	 * for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Single outside listener. The map's own listener calls it after broadcasting, so it keeps
	 * working when the map is replaced by a load.
	 */
	private StatusListener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Sends the state's enum name, for example "DOWNLOADING", and puts the URL under the FILE
	 * extra rather than FROM_URI.
	 */
	final void broadcastStatusChange(String fromUrl, CacheState status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILE", fromUrl);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Generic error with an empty FILE extra, used when no more detail is available.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Names the cache file whose save or load was cancelled under the FILENAME extra.
	 */
	final void broadcastCancelled(String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILENAME", filePath);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		// The delegating getters return neutral values once cache is null after onDestroy: an
		// empty item, false, NONE or an empty string.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getTempPath(String fromUri) {
		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	@Override
	public final String createFilePath(String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(StatusListener l) {
		// Stored on the service, not on the map, so it survives the map being replaced by a load.
		this.listener = l;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		// The delegating setters do nothing when there is no map.
		if (cache != null) { cache.setProgress(fromUri, progress); }
	}
	
	@Override
	public final void updateItem(String fromUri, int progress, CacheState cacheState) {
		if (cache != null) { cache.updateItem(fromUri, progress, cacheState); }
	}

	@Override
	public final void setStatus(String fromUri, CacheState status) {
		if (cache != null) { cache.setStatus(fromUri, status); }
	}

	@Override
	public final void setFilePath(String fromUri, String path) {
		if (cache != null) { cache.setFilePath(fromUri, path); }
	}

	@Override
	public final void setCompleted(String fromUri, boolean completed) {
		if (cache != null) { cache.setCompleted(fromUri, completed); }
	}
	
	/**
	 * Returns true when a cached file is reused or a download is started. It returns false for an
	 * empty URL, a null map, or a cache CachePolicy reports as unavailable. Example: with
	 * overwrite false, a cached entry whose file was deleted from disk fails the exists check and
	 * falls through to a fresh download.
	 */
	public final boolean download(String fromUrl, boolean overwrite, boolean autoplay) {
		
		if (cache != null && fromUrl != null && fromUrl.length() > 0) {
			
			if (!overwrite && cache.isCached(fromUrl)) {
				
				String filePath = cache.getFilePath(fromUrl);
				
				// Only an existing file on disk counts as reusable; the entry's recorded path
				// alone is not enough.
				if ((new File(filePath)).exists()) {

					cache.setStatus(fromUrl, CacheState.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", filePath);
					broadcastIntent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
					
					return true;
				}
			}
			
			// Also reached when overwrite is true, which skips the reuse check entirely.
			if (CachePolicy.isCacheAvailable()) {
				
				// QUEUED is set before the downloader starts; the downloader's DOWNLOADING
				// broadcast moves the entry on from here.
				cache.setStatus(fromUrl, CacheState.QUEUED);
				
				// Create cache directory if it is not created yet:
							
				(new File(cache.getCachePath())).mkdirs();
				
				// Start downloading:
				
				String filePath = cache.createFilePath(fromUrl);
				// The new path is stored in the entry first, and TO_PATH below reads it back from
				// the map.
				cache.setFilePath(fromUrl, filePath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUrl);
				intent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", cache.getFilePath(fromUrl));
				intent.putExtra("com.obbetro.cak.nun.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obbetro.cak.nun.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.obbetro.cak.nun.extra.OVERWRITE", false);
				
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.obbetro.cak.nun.extra.UNACCEPTABLE_MIME_TYPES", list);
				
				startService(intent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Skips an empty name, a null map, and a repeat request for the file already loading. It does
	 * not compare against loadedFileName, so asking for the loaded file again reloads it and
	 * replaces the map.
	 */
	final void loadCache(String sourceFile) {
		
		if (sourceFile != null && sourceFile.length() > 0 && cache != null) {
			
			if (!sourceFile.equals(loadingFileName)) {
				
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.obbetro.cak.nun.extra.FILENAME", sourceFile);
				
				// Loading state is set before the loader starts, so its reply can be matched
				// against loadingFileName.
				loading = true;
				loadingFileName = sourceFile;

				startService(intent);
				
				if (sourceFile.equals(pendingFileName)) {
					
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Parcels the whole current map to AudioCacheSaver; the cast requires cache to be an
	 * AudioCacheMap. A request for the file already being saved is skipped.
	 */
	private void startSaving(String targetFile) {
		
		if (targetFile != null && targetFile.length() > 0 && cache != null) {
			
			if (!targetFile.equals(savingFileName)) {
				
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.obbetro.cak.nun.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.obbetro.cak.nun.extra.FILENAME", targetFile);
				
				saving = true;
				savingFileName = targetFile;
				
				startService(intent);
			}
		}
	}
	
	/**
	 * Example: with a.dat loaded, selecting b.dat sets pending to b.dat and saves a.dat, and the
	 * saver's reply then loads b.dat. Selecting a.dat again clears pending and does nothing else.
	 * With nothing loaded, the file is loaded at once.
	 */
	public final void selectCache(String fileName) {
		
		if (fileName.length() > 0) {
			
			if (loadedFileName == null || loadedFileName.length() == 0) {
				
				loadCache(fileName);
				
			} else {
				
				if (!fileName.equals(loadedFileName)) {
					
					pendingFileName = fileName;
					startSaving(loadedFileName);
					
				} else {
					
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent to FileDownloader. The downloader's CANCELLED
	 * broadcast later sets the CANCELLED status through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			
			CacheState state = cache.getStatus(fromUri);
			if (state == CacheState.QUEUED) {
				
				// Queued downloads are left as they are
				
			} else if (state == CacheState.DOWNLOADING) {
				
				Intent intent = new Intent("com.obbetro.cak.nun.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUri);
				
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true whenever the entry is cached, even if the path is empty. The outcome of
	 * deleting the file arrives later as a DELETED or ERROR broadcast from the delete task's
	 * callback.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		
		if (cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isCacheAvailable()) {

			if (cache.isCached(fromUri)) {

				final String filePath = cache.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0) {
					
					File file = new File(filePath);
					if (file.exists()) {

						FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
							
							@Override
							public void onDeleteFinished(boolean success) {

								if (success) {
									
									// After a successful delete the entry is kept but marked not
									// completed and READY, so its URL can be downloaded again.
									cache.setCompleted(fromUri, false);
									cache.setStatus(fromUri, CacheState.READY);
									
									AudioCacheService.this.broadcastDeletedFile(fromUri, filePath);
									
								} else {

									AudioCacheService.this.broadcastErrorDeletingFile(fromUri, filePath);
								}
							}
						});
						
						task.execute(filePath);
						
					} else {
						
						// If the file is already gone, the entry is reset at once, with no DELETED
						// broadcast.
						cache.setCompleted(fromUri, false);
						cache.setStatus(fromUri, CacheState.READY);
					}
				}

				return true;
			}
		}

		return false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
			
			// Nothing to do
			
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			
			String sourceFile = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
			if (sourceFile == null || sourceFile.length() == 0) sourceFile = DEFAULT_CACHE_FILENAME;
			startSaving(sourceFile);
			
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			
			String sourceFile = intent.getStringExtra("com.obbetro.cak.nun.extra.FILENAME");
			if (sourceFile == null || sourceFile.length() == 0) sourceFile = DEFAULT_CACHE_FILENAME;
			loadCache(sourceFile);
			
		} else if (action.equals(ACTION_SET_ITEM)) {
			
			// Nothing to do
			
		} else if (action.equals(ACTION_DOWNLOAD)) {
			
			String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.obbetro.cak.nun.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.obbetro.cak.nun.extra.AUTOPLAY", false);
			
			download(fromUrl, overwrite, autoplay);
			
		} else if (action.equals(ACTION_DELETE)) {
			
			final String fromUrl = intent.getStringExtra("com.obbetro.cak.nun.extra.FROM_URI");
			
			deleteCachedFile(fromUrl);
		}
		
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Builds the message from a string resource with the file path filled in. Here FILE holds the
	 * URL, unlike broadcastError, which sends it empty.
	 */
	private void broadcastErrorDeletingFile(String fromUri, String filePath) {

		final String errMessage = getString(R.string.unable_to_delete_file, filePath);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.ERROR_MESSAGE", errMessage);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FILE", fromUri);
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastDeletedFile(String fromUri, String filePath) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obbetro.cak.nun.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.obbetro.cak.nun.extra.TO_PATH", filePath);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder wrapping this service, through which they call its public
		// methods.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			
			cache = new AudioCacheMap();
		}

		cache.setListener(new StatusListener() {
			
			@Override
			public void onStatusChanged(String fromUrl, CacheState status) {
				
				broadcastStatusChange(fromUrl, status);
				if (listener != null) {
					
					listener.onStatusChanged(fromUrl, status);
				}
			}
		});
		
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obbetro.cak.nun.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obbetro.cak.nun.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obbetro.cak.nun.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obbetro.cak.nun.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obbetro.cak.nun.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				
				registerAppReceiver(saverReceiver, filter);
				
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.obbetro.cak.nun.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obbetro.cak.nun.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obbetro.cak.nun.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				
				registerAppReceiver(loaderReceiver, filter);
				
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From TIRAMISU on, receivers are registered as not exported, so other apps cannot deliver
	 * broadcasts to them; earlier levels use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFileName = "";
		}
		
		startSaving(loadedFileName);
		
		if (cache != null) {
			
			cache.setListener(null);
		}
		cache = null;
	}

	
}
