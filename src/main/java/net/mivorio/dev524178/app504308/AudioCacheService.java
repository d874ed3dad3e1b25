package net.mivorio.dev524178.app504308;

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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that owns the active AudioCacheMap, tracks which cache key is current, being
 * loaded or being saved, and relays downloader, loader, saver and updater broadcasts as AudioCache
 * broadcasts. All fields are touched from the main thread through local broadcasts and service
 * callbacks.
 */
public class AudioCacheService extends Service implements CacheListener {
	LocalBroadcastManager broadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private Set<String> pendingDownloads;
	private CacheListener.StatusListener listener;
	/**
	 * The cache counts as dirty while lastChangeTime is later than lastSaveTime. Status changes,
	 * loads and merges advance the first. Only a SAVED broadcast for the key being saved advances
	 * the second, to saveStartTime, so changes made while the save ran still count as unsaved.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * These keys use "" for none. At most one save (savingKey) and one load (loadingKey) are
	 * tracked at a time. queuedKey holds a load that waits for the running save to finish.
	 */
	private String currentKey = "", queuedKey = "", savingKey, loadingKey;
	/**
	 * Reference count of startForeground calls. Each finished, cancelled or failed pending
	 * download lowers it, and the notification is only removed when it reaches zero.
	 */
	private int foregroundCount;


	/**
	 * Finishes the save started by startSaver. Broadcasts for any key other than savingKey are
	 * ignored, so a stale saver cannot clear a newer save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String savedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				if (null != savedKey && savedKey.equals(savingKey)) {
					// This is the only place lastSaveTime moves, so hasUnsavedChanges stays true
					// until the saver confirms.
					lastSaveTime = saveStartTime;
					AudioCacheService.this.notifySaved(savedKey);
					// Clearing savingKey before the queued load lets a later save of the same key
					// start again.
					savingKey = "";
					if (null != queuedKey && queuedKey.length() > 0) {
						// Process any queued load
						loadFile(queuedKey);
						queuedKey = "";
					}
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String savedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				if (null != savedKey && savedKey.equals(savingKey)) {
					// A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
					// unsaved.
					AudioCacheService.this.notifyCancelled(savedKey);
					savingKey = "";
					if (null != queuedKey && queuedKey.length() > 0) {
						// Process any queued load
						loadFile(queuedKey);
						queuedKey = "";
					}
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String savedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				if (null != savedKey && savedKey.equals(savingKey)) {
					AudioCacheService.this.notifyError();
					savingKey = "";
					if (null != queuedKey && queuedKey.length() > 0) {
						// Process any queued load
						loadFile(queuedKey);
						queuedKey = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A MERGE_AND_DELETE load, started by mergeCache, is folded into the
	 * current map. A plain load only takes effect if its key is still current, so a load overtaken
	 * by selectCache is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				if (null != loadedKey && loadedKey.length() > 0) {
					if (intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.MERGE_AND_DELETE", false)) {
						boolean success = false;
						// Merge the loaded cache into the current one, then delete its file.
						if (null != loadedKey && loadedKey.length() > 0 && !loadedKey.equals(currentKey)) {
							final AudioCacheMap map = getMap(loadedKey);
							if (null != map) {
								if (null != map) {
									map.mapListener = mapListener;
									map.statusListener = itemListener;
									// The loaded map absorbs the current map's entries and then
									// becomes current. The result is registered under currentKey,
									// not under loadedKey.
									if (map != currentMap && null != currentMap) {
										map.mergeMap(currentMap);
									}
									currentMap = map;
									registerMap(currentKey, currentMap);
								}
								File savedFile = getFileStreamPath(loadedKey);
								final String filePath = savedFile.getAbsolutePath();
								if (savedFile.exists()) {
									// File exists.  Delete it.
									FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeletionFinished(boolean success) {
											// Result is ignored.
										}
									});
									deleter.execute(filePath);
								}
								// Marking the merged file as not found makes mergeCache skip this
								// key from now on, because the file is being deleted.
								markNotFound(AudioCacheService.this, loadedKey);
								// Drops the merged map from the registry so getMap no longer
								// returns it under its old key.
								if (null != loadedKey && loadedKey.length() > 0 && null != cacheRegistry) {
									cacheRegistry.remove(loadedKey);
								}
								success = true;
							}
						}
						if (success) {
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.notifyLoaded(loadedKey);
						}
						// Merge loads never touch loadingKey, so they cannot end a regular load
						// that is running at the same time.
						return;
					}
					if (loadedKey.equals(currentKey)) {
						// Picks up the map now registered under the key and merges in anything
						// recorded while the load ran.
						switchKey(loadedKey, true);
						if (loadedKey.equals(queuedKey)) {
							// We just processed a queued load.  Clear it.
							queuedKey = "";
						}
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.notifyLoaded(loadedKey);
						loadingKey = "";
					}
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String loadedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				if (null != loadedKey && loadedKey.equals(loadingKey)) {
					AudioCacheService.this.notifyCancelled(loadedKey);
					loadingKey = "";
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String loadedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				// A merge source that is missing is only marked, with no error broadcast. Later
				// mergeCache calls for it are then skipped.
				if (intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, loadedKey);
					return;
				}
				if (null != loadedKey && loadedKey.equals(loadingKey)) {
					AudioCacheService.this.notifyError();
					loadingKey = "";
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String loadedKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
				if (intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (null != loadedKey && loadedKey.equals(loadingKey)) {
					AudioCacheService.this.notifyError();
					loadingKey = "";
				}
			}
		}
	}

	/**
	 * Results from AudioCacheUpdater, which writes a download into a cache file that is not
	 * current. The KEY extra is the source URI, not a cache name.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.KEY");
				if (null != fromUri && fromUri.length() > 0) {
					final String toFile = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.PATH");

					if (intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT");
						if (null != autoplayIntent) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { /* Not much we can do about this */ }
						}
					}
					// Only downloads that this service counted as pending lower foregroundCount.
					// Others just get the DOWNLOADED broadcast.
					if (isPending(fromUri)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						AudioCacheService.this.notifyDownloaded(fromUri, toFile);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						AudioCacheService.this.notifyDownloaded(fromUri, toFile);
					}
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.KEY");
				if (null != fromUri && fromUri.length() > 0 && isPending(fromUri)) {
					if (null != pendingDownloads) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.KEY");
				if (null != fromUri && fromUri.length() > 0 && isPending(fromUri)) {
					if (null != pendingDownloads) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Downloader events are applied to currentMap when the download was requested for the current
	 * cache, or when the current map already knows the URI. When a download finishes for another
	 * cache, it is also forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String audioCacheKey = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.AUDIO_CACHE_FILENAME");
			// A null AUDIO_CACHE_FILENAME extra counts as not current, and then only the
			// containsKey test admits the event.
			boolean isCurrentCache = (null != audioCacheKey && audioCacheKey.equals(currentKey));
			if ("net.mivorio.dev524178.app504308.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileLocation = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
				if (null != fileLocation && fileLocation.length() > 0 && (isCurrentCache || currentMap.containsKey(fileLocation))) {
					final String savePath = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.TO_PATH");
					currentMap.setStatus(fileLocation, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fileLocation);
					AudioCacheService.this.notifyDownloading(fileLocation, savePath);
				}
			}
			if ("net.mivorio.dev524178.app504308.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileLocation = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
				if (null != fileLocation && fileLocation.length() > 0) {
					if (isCurrentCache || currentMap.containsKey(fileLocation)) {
						final String savePath = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.TO_PATH");
						currentMap.setExists(fileLocation, true);
						currentMap.setStatus(fileLocation, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT");
							if (null != autoplayIntent) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) { /* Not much we can do about this */ }
							}
						}
						// Evaluated before the URI is removed from pendingDownloads. After the
						// removal, isPending would always be false.
						boolean endForeground = (isCurrentCache || isPending(fileLocation));
						if (null != pendingDownloads) {
							pendingDownloads.remove(fileLocation);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.notifyDownloaded(fileLocation, savePath);
						if (endForeground) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download made for a cache that is not current is written into that cache's
					// file by AudioCacheUpdater. This runs even when the current map also holds
					// the URI.
					if (!isCurrentCache) {
						// Send updater intent
						final String downloadedPath = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.TO_PATH");
						if (null != audioCacheKey && !audioCacheKey.isEmpty() &&
								null != fileLocation && !fileLocation.isEmpty() &&
								null != downloadedPath && !downloadedPath.isEmpty()) {

							final Intent updateIntent = new Intent("net.mivorio.dev524178.app504308.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (null != intent) {
								// Copies every downloader extra, including AUTOPLAY and
								// AUTOPLAY_INTENT, and then overrides the three keys the updater
								// reads.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUDIO_CACHE_FILENAME", audioCacheKey);
							updateIntent.putExtra("net.mivorio.dev524178.app504308.extra.KEY", fileLocation);
							updateIntent.putExtra("net.mivorio.dev524178.app504308.extra.PATH", downloadedPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("net.mivorio.dev524178.app504308.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileLocation = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
				if (null != fileLocation && fileLocation.length() > 0 && (isCurrentCache || currentMap.containsKey(fileLocation))) {
					long numBytes = intent.getLongExtra("net.mivorio.dev524178.app504308.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.mivorio.dev524178.app504308.extra.TOTAL_BYTES", 0);
					String fileName = "";
					String savePath = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.TO_PATH");
					// Keeps only the text after the last '/', or after the last '\' when there is
					// no '/'. For example "/data/audio/track.mp3" gives "track.mp3". A path with
					// neither separator is shown whole.
					if (null != savePath) {
						fileName = savePath;
						int lastIndex = savePath.lastIndexOf('/');
						if (lastIndex < 0) {
							lastIndex = savePath.lastIndexOf('\\');
						}
						if (lastIndex >= 0) {
							fileName = fileName.substring(lastIndex + 1);
						}
					}
					// The builder is shared, so text and progress set here carry over to the next
					// notification built from it.
					Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) numBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("net.mivorio.dev524178.app504308.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileLocation = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
				if (null != fileLocation && fileLocation.length() > 0 && (isCurrentCache || currentMap.containsKey(fileLocation))) {
					currentMap.setStatus(fileLocation, CacheItem.Status.CANCELLED);
					if (isCurrentCache || isPending(fileLocation)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(fileLocation);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("net.mivorio.dev524178.app504308.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileLocation = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
				if (null != fileLocation && fileLocation.length() > 0 && (isCurrentCache || currentMap.containsKey(fileLocation))) {
					currentMap.setStatus(fileLocation, CacheItem.Status.ERROR);
					String msg = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE");
					if (null != msg && msg.length() > 0) {
						AudioCacheService.this.notifyErrorMessage(fileLocation, msg);
					} else {
						AudioCacheService.this.notifyError();
					}
					if (isCurrentCache || isPending(fileLocation)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(fileLocation);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The capacity passed to every AudioCacheMap constructor in this class.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * Turns map file deletions into a DELETED broadcast, or into an ERROR broadcast that carries a
	 * localized message.
	 */
	AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String key, String filePath, boolean wasRemoved) {
			if (wasRemoved) {
				AudioCacheService.this.notifyDeleted(key, filePath);
				return;
			}
			AudioCacheService.this.notifyErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
		}
	};

	private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener);

	/**
	 * Attached to every map that becomes current. Each status change marks the cache dirty and is
	 * both broadcast locally and passed to the optional bound listener.
	 */
	private CacheListener.StatusListener itemListener = new CacheListener.StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev524178.app504308.extra.STATUS", status.name());
			intent.putExtra("net.mivorio.dev524178.app504308.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			if (null != listener) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Each call must be matched by one decrement in a receiver. The same notification id is
	 * reused, so repeated calls update a single notification.
	 */
	private void showForeground(Notification notif) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notif);
	}

	/**
	 * The set is created lazily and reset to null when emptied, which is why every reader checks
	 * for null first.
	 */
	private void addPendingDownload(String key) {
		if (null == pendingDownloads) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Asynchronous load through AudioCacheLoader. A second request for the key already loading is
	 * ignored. loadingKey is cleared when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or
	 * ERROR.
	 */
	final void loadFile(String key) {
		if (null != key && key.length() > 0 && !key.equals(loadingKey)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", key);
			loadingKey = key;
			startService(loadIntent);

			if (key.equals(queuedKey)) {
				// Queued key being loaded.  Clear it.
				queuedKey = "";
			}
		}
	}

	public final void setItemSize(String fileLocation, int position) {
		if (null != currentMap) {
			currentMap.setPosition(fileLocation, position);
		}
	}

	public final void updateItem(String fileLocation, int position, CacheItem.Status status) {
		if (null != currentMap) {
			currentMap.setPositionAndStatus(fileLocation, position, status);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (null != currentMap) {
			currentMap.setStatus(fromUri, status);
		}
	}

	public final void setItemFlag(String fromUri, boolean newValue) {
		if (null != currentMap) {
			currentMap.setExists(fromUri, newValue);
		}
	}

	/**
	 * Saves the Cache.
	 * This happens asynchronously.  The Cache doesn't change, but it's saved to disk.  This is done via an {@link AudioCacheSaver}.  The caller can find out when the save is done by listening for the <code>SAVED</code> broadcast.
	 */
	private void saveCache(String keyToSave) {
		startSaver(keyToSave, currentMap);
	}

	/**
	 * Registers the current cache under its key and saves it.
	 */
	private void persistCurrent() {
		// Registering first lets the saver, which looks the map up by key, find this instance.
		registerMap(currentKey, currentMap);
		saveCache(currentKey);
	}

	/**
	 * Downloads the object specified by {@code fromUri} to local cache, optionally overwriting the local copy if it exists.
	 * An inbound caller can listen for DOWNLOADED and ERROR broadcasts to get feedback on progress.
	 * @param fromUri the uri of the existing content to be downloaded
	 * @param overwrite if {@code true} then the download will force an overwrite of any existing local copy.  Otherwise, the download will occur only if the local file doesn't already exist.
	 * @param autoplay if {@code true} the autoplayIntent, if not null, will be sent when the file has been downloaded.
	 * @param autoplayIntent optional intent to send if requested when file has been downloaded
	 * @return {@code true} if the item is already pending, already in the cache, or a download was enqueued.  Otherwise, {@code false}.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Already being downloaded
		if (isPending(fromUri)) {
			return true;
		}
		// Foreground starts before the URI and the permission are checked. The count is only
		// lowered again by a downloader or updater event for a pending URI.
		Notification notif = getNotificationBuilder().setContentText("").build();
		showForeground(notif);

		if (null != currentMap && null != fromUri && fromUri.length() > 0) {
			// A cached entry whose local file is gone falls through and is downloaded again to a
			// new location.
			if (!overwrite && currentMap.isDownloaded(fromUri)) {
				// This item is in the cache
				String fileLocation = currentMap.getFileLocation(fromUri);
				// If the file location is already valid, we'll use it.  Otherwise we'll re-download with the expectation of creating a valid local file.
				File chkFile = new File(fileLocation);
				if (chkFile.exists()) {
					currentMap.setStatus(fromUri, CacheItem.Status.READY);
					AudioCacheService.this.notifyAlreadyInCache(fromUri, fileLocation);
					// Nothing is downloaded, so the foreground started above ends here.
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}

			// With downloads disallowed nothing is queued and false is returned.
			if (CachePrefs.isDownloadAllowed()) {
				// Downloads are allowed
				currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				// Ensure folder exists
				File folder = new File(currentMap.getLocation());
				folder.mkdirs();

				// Set the full path for the local file
				String saveTo = currentMap.createFileLocation(fromUri);
				// The location is stored before the download starts, so getCachedPath returns the
				// target path while the file is still being fetched.
				currentMap.setFileLocation(fromUri, saveTo);

				// Queue up the download
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", currentMap.getFileLocation(fromUri));
				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache that was current when it started. Later events
				// compare this tag against currentKey, which decides between updating currentMap
				// and forwarding to the updater.
				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUDIO_CACHE_FILENAME", currentKey);

				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.TIMESTAMP", System.currentTimeMillis());

				if (null != autoplayIntent) {
					downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite. The overwrite argument only
				// bypasses the already-downloaded check above.
				downloadIntent.putExtra("net.mivorio.dev524178.app504308.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableTypes = new ArrayList<>();			// MIME types the downloader rejects
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("net.mivorio.dev524178.app504308.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				startService(downloadIntent);
				// The URI becomes pending only after the service start. A DOWNLOADING event would
				// also add it.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	private static final String PREF_NAME = "AudioCacheService";
	/**
	 * Preference key is this prefix plus the cache name, holding a boolean.
	 */
	private static final String PREFIX_NOT_FOUND = "notfound_";

	/**
	 * Stores a flag indicating that a particular cache file was not found at the last attempt to load it.
	 * @param context the context to use for storing data
	 * @param cacheName the name of the cache being evaluated
	 */
	private static void markNotFound(Context context, String cacheName) {
		if (null != cacheName && cacheName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putBoolean(PREFIX_NOT_FOUND + cacheName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Tests whether a particular cache is marked as not found.
	 * @param context the application context to use for fetching parameters
	 * @param cacheName the name of the cache being evaluated
	 * @return {@code true} if the cache was marked as not found.
	 */
	private static boolean isNotFound(Context context, String cacheName) {
		boolean isNotFound = false;
		if (null != cacheName && cacheName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
			if (null != prefs) {
				isNotFound = prefs.getBoolean(PREFIX_NOT_FOUND + cacheName, false);
			}
		}
		return isNotFound;
	}

	/**
	 * Shared across service instances so a map outlives the service and can be looked up by the
	 * loader and saver by key. ConcurrentHashMap tolerates access from their worker threads.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Associates a <code>AudioCacheMap</code> with its identifying string, replacing any current instance of the map for the same key.
	 * A {@code null} map removes the key.
	 * @param key the key specifying the cache
	 * @param map the map associated with the key
	 */
	public static void registerMap(String key, AudioCacheMap map) {
		// An empty or null key is ignored, and a null map removes the entry.
		if (null != key && key.length() > 0) {
			if (null == cacheRegistry) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (null != cacheRegistry) {
				if (null != map) {
					cacheRegistry.put(key, map);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Gets the current instance of the <code>AudioCacheMap</code> identified by the key.  If no such {@code AudioCacheMap} exists, {@code null} is returned.
	 * @param key the key specifying the cache
	 * @return the current instance of the cache, or null if none.
	 */
	public static AudioCacheMap getMap(String key) {
		AudioCacheMap result = null;
		if (null != key && key.length() > 0) {
			if (null != cacheRegistry) {
				result = cacheRegistry.get(key);
			}
		}
		return result;
	}

	/**
	 * Loads the named cache file to be merged into the current cache and then deleted.
	 * Skipped if the file was previously marked as not found or is the current cache.
	 */
	public final void mergeCache(String key) {
		// key must not be null. The file is loaded asynchronously, and the merge happens in the
		// LOADED handler.
		if (key.length() > 0 && !isNotFound(this, key) && !key.equals(currentKey)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", key);
			loadIntent.putExtra("net.mivorio.dev524178.app504308.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * Makes key the current cache. With no current key, the existing in-memory map is carried into
	 * the new one. Otherwise the outgoing cache is saved before switching without a merge. key
	 * must not be null.
	 */
	public final void selectCache(String key) {
		if (key.length() > 0) {
			if (null != currentMap) {
				if (key.equals(currentKey)) {
					// No change
					return;
				}
				if (null == currentKey || currentKey.length() <= 0) {
					switchKey(key, true);
					return;
				}
				persistCurrent();
			}
			switchKey(key, false);
		}
	}

	/**
	 * Reuses a registered map when one exists. Otherwise a fresh empty map, or with mergeCurrent
	 * the current one, is registered and a file load starts, and the LOADED handler calls this
	 * again with mergeCurrent true. currentKey changes at once in both cases.
	 */
	private void switchKey(String key, boolean mergeCurrent) {
		// Try to retrieve the cache from an existing instance
		AudioCacheMap registeredMap = AudioCacheService.getMap(key);
		if (null == registeredMap) {
			// Not registered yet: start with an empty map, or keep the one to carry forward, and load
			// the file
			if (!mergeCurrent || null == currentMap) {
				currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
			}
			currentMap.statusListener = itemListener;
			registerMap(key, currentMap);
			loadFile(key);
		} else {
			// Rebinds the listeners to this instance, because a registered map may still hold
			// listeners from an earlier service instance or none at all.
			registeredMap.mapListener = mapListener;
			registeredMap.statusListener = itemListener;
			if (mergeCurrent && null != currentMap && registeredMap != currentMap) {
				// Carry the state of the current map forward into this one.
				registeredMap.mergeMap(currentMap);
			}
			currentMap = registeredMap;
		}
		currentKey = key;
	}

	final boolean isPending(String fromUri) {
		return null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
	}

	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Cancels any download underway for the item specified by {@code fromUri}.
	 * If the item is not queued or downloading, this method does nothing.
	 * @param fromUri the uri of the existing content to be downloaded
	 */
	public final void cancelDownload(final String fromUri) {
		if (null != currentMap && null != fromUri && fromUri.length() > 0) {
			CacheItem.Status status = currentMap.getStatus(fromUri);
			// Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a
			// downloader CANCELLED broadcast.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("net.mivorio.dev524178.app504308.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				cancelIntent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("net.mivorio.dev524178.app504308.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("net.mivorio.dev524178.app504308.extra.AUDIO_CACHE_FILENAME", currentKey);

				startService(cancelIntent);
			}
		}
	}

	/**
	 * Deletes the local file associated with the item specified by {@code fromUri}.
	 * The flag for the <code>CacheItem</code> of this item is set to {@code false} and its status to READY.
	 * A <code>DELETED</code> broadcast is sent, or an <code>ERROR</code> if the delete fails.
	 *
	 * @param fromUri the uri of the item whose local content is to be deleted
	 * @return {@code true} if the item was found as downloaded and handled.
	 */
	public final boolean deleteCached(final String fromUri) {
		// Returns true for any downloaded item, even when its path is empty and nothing is
		// deleted.
		if (null != currentMap && null != fromUri && fromUri.length() > 0 && CachePrefs.isDownloadAllowed() && currentMap.isDownloaded(fromUri)) {
			String path = currentMap.getFileLocation(fromUri);
			if (null != path && path.length() > 0) {
				File chkFile = new File(path);
				if (chkFile.exists()) {
					// The callback runs after the asynchronous delete, when currentMap may be another
					// map, or null after onDestroy, so the map that holds the record is kept.
					final AudioCacheMap map = currentMap;
					FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeletionFinished(boolean success) {
							if (success) {
								map.setExists(fromUri, false);
								map.setStatus(fromUri, CacheItem.Status.READY);
								AudioCacheService.this.notifyDeleted(fromUri, path);
							} else {
								AudioCacheService.this.notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleter.execute(path);
				} else {
					// File has already been deleted.  Just clean up.
					currentMap.setExists(fromUri, false);
					currentMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one used in getNotificationBuilder. Low importance
			// with no lights, vibration or badge keeps progress updates silent.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY sentinel so that later set* calls do not write into it.
		if (null == currentMap || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
		}
		currentMap.statusListener = itemListener;

		if (null == downloaderReceiver) {
			final IntentFilter downloadIntentFilter = new IntentFilter("net.mivorio.dev524178.app504308.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.DOWNLOADING");
			downloadIntentFilter.addAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// Each receiver is registered once per instance, guarded by its null field, and each
			// is matched by an unregister in onDestroy.
			if (null != downloaderReceiver) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
			}
		}
		if (null == saverReceiver) {
			final IntentFilter saverIntentFilter = new IntentFilter("net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				savingKey = "";
			}
		}
		if (null == loaderReceiver) {
			final IntentFilter loaderIntentFilter = new IntentFilter("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingKey = "";
			}
		}
		if (null == updaterReceiver) {
			final IntentFilter updaterIntentFilter = new IntentFilter("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentKey, currentMap);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so its SAVED broadcast is not received and
		// lastSaveTime is not updated by this instance.
		if (null != downloaderReceiver) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingKey = "";
		}
		if (null != loaderReceiver) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingKey = "";
		}
		if (null != updaterReceiver) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (null != currentMap) {
			// Detaches the listeners because the map stays reachable through the static registry
			// after the service is gone.
			currentMap.statusListener = null;
			currentMap.mapListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private void notifyAlreadyInCache(final String fromUri, final String toFile) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyDownloaded(final String fromUri, final String toFile) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyDownloading(final String fromUri, final String toFile) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(final String fromUri, final String toFile) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error that is not tied to a particular item.
		errorIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void notifyError(final String file) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILE", file);
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void notifyErrorMessage(final String fromUri, final String msg) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE", msg);
		errorIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void notifyLoaded(String key) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", key);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void notifyCancelled(String key) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", key);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void notifySaved(String key) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("net.mivorio.dev524178.app504308.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", key);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Constructs and starts an instance of the {@code AudioCacheSaver} with the given arguments.
	 * @param key the identifying key of the cache map specified by {@code source}
	 * @param source the {@code AudioCacheMap} to save
	 */
	private void startSaver(String key, AudioCacheMap source) {
		// At most one save runs at a time. A request for the key already being saved is dropped,
		// and savingKey only clears on the saver's SAVED, CANCELLED or ERROR broadcast.
		if (null != key && key.length() > 0 && null != source) {
			// Register the map so the saver can find it by key; skip if a save of this key is already running.
			if (!key.equals(savingKey)) {
				final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerMap(key, source);
				saverIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", key);
				savingKey = key;
				saveStartTime = System.currentTimeMillis();
				// The saver is started as a foreground service, so it can run while the app is in
				// the background.
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes a non-null intent with an action. START_NOT_STICKY means the system does not
		// redeliver or restart with a null intent.
		String action = intent.getAction();
		if (action.equals("net.mivorio.dev524178.app504308.AudioCache.action.SAVE_CACHE")) {
			String newFileName = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
			// A missing FILENAME falls back to the current key. If both are empty, startSaver does
			// nothing.
			if ((null == newFileName || newFileName.length() == 0) && null != currentKey && currentKey.length() > 0) {
				newFileName = currentKey;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.ONLY_IF_CHANGED", false);
			// If only if changed, check to see if the cache has been changed, otherwise, don't proceed.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(newFileName);
			}
		} else if (action.equals("net.mivorio.dev524178.app504308.AudioCache.action.LOAD_CACHE")) {
			// Load the cache from file
			String newFileName = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
			if ((null == newFileName || newFileName.length() == 0) && null != currentKey && currentKey.length() > 0) {
				newFileName = currentKey;
			}
			loadFile(newFileName);
		} else if (action.equals("net.mivorio.dev524178.app504308.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("net.mivorio.dev524178.app504308.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY", false);
			final PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev524178.app504308.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("net.mivorio.dev524178.app504308.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
			deleteCached(fromUri);
		}
		return START_NOT_STICKY;
	}

	public final String getCacheDirectory() {
		String result = "";
		if (null != currentMap) {
			result = currentMap.getLocation();
		}
		return result;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true if we want onRebind to be called in place of onBind
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (null == notificationBuilder) {
			// Built once and reused. The channel id "audio_cache" must match the channel created
			// in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Returns {@code true} if the cache has changes and has not been saved since the last change.
	 * @return {@code true} if the cache has changes that have not been saved.
	 */
	private boolean hasUnsavedChanges() {
		// False when both timestamps are equal, including the initial 0 and 0.
		return lastChangeTime > lastSaveTime;
	}

	public final String getCachedName(String fromUri) {
		String result = "";
		if (null != currentMap) {
			result = currentMap.getFileName(fromUri);
		}
		return result;
	}

	public final String getCachedPath(String fromUri) {
		String result = "";
		if (null != currentMap) {
			result = currentMap.getFileLocation(fromUri);
		}
		return result;
	}

	/**
	 * The full path of a file of the given name in the cache folder.
	 */
	public final String getFilePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getAbsolutePath();
	}

	public final boolean containsItem(String fromUri) {
		boolean result = false;
		if (null != currentMap) {
			result = currentMap.containsKey(fromUri);
		}
		return result;
	}

	public final boolean isDownloaded(String fromUri) {
		boolean result = false;
		if (null != currentMap) {
			result = currentMap.isDownloaded(fromUri);
		}
		return result;
	}

	public final CacheItem getCacheItem(String fromUri) {
		CacheItem result;
		if (null != currentMap) {
			result = currentMap.get(fromUri);
		} else {
			// Falls back to CacheItem.empty() when the service has been destroyed, so callers
			// never get null from this path.
			result = CacheItem.empty();
		}
		return result;
	}
}
