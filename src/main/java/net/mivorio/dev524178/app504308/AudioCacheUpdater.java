package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground IntentService that records a finished download in a cache that is not the current
 * one (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY = source address, PATH = local file): it takes
 * the map registered under that name, or else the one in its file (a new one when there is no
 * file), marks the address downloaded at PATH and saves the file. It answers SAVED, CANCELLED or
 * ERROR, each carrying the request's extras, among them KEY, PATH and the AUTOPLAY extras.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile Cancellable cancellable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // AudioCacheService starts this with startForegroundService and has made the channel.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.PATH");
        String action = "net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.ERROR";
        if ("net.mivorio.dev524178.app504308.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && cacheName != null && cacheName.length() > 0
                && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
            Cancellable flag = new CancelFlag();
            cancellable = flag;
            try {
                AudioCacheMap map = AudioCacheService.getMap(cacheName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    try {
                        map.load(this, cacheName, flag);
                    } catch (FileNotFoundException e) {
                        // No file yet: this download is the cache's first record.
                    }
                }
                if (!flag.isCancelled()) {
                    map.setFileLocation(fromUri, path);
                    map.setExists(fromUri, true);
                    map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    map.save(this, cacheName, flag);
                }
                action = flag.isCancelled()
                        ? "net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.CANCELLED"
                        : "net.mivorio.dev524178.app504308.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
