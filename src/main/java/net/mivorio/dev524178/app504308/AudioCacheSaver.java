package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the AudioCacheMap registered under FILENAME with
 * AudioCacheService to the app-private file of that name. It answers SAVED, CANCELLED or ERROR,
 * each carrying the request's extras and FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private volatile Cancellable cancellable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // AudioCacheService starts this with startForegroundService and has made the channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        // A save still running stops before it writes, and reports CANCELLED.
        if (cancellable != null) {
            cancellable.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            Cancellable flag = new CancelFlag();
            cancellable = flag;
            try {
                map.save(this, filename, flag);
                action = flag.isCancelled()
                        ? "net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.CANCELLED"
                        : "net.mivorio.dev524178.app504308.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
