/*
 * Loads an audio cache map from a named file on an IntentService worker thread and, unless
 * cancelled, registers it with AudioCacheService under that file name. Each outcome is sent as a
 * local broadcast: LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Each broadcast carries the
 * request's extras so receivers can match it to their request. A CANCEL intent is handled in
 * onStartCommand on the main thread, which signals the flag given to the running load.
 */
package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Cancel flag of the load in progress. It is replaced for each request and cleared in
     * onDestroy.
     */
    private Cancellable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels any load still running when the service is torn down, for example after a
        // CANCEL's stopSelf.
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
            // A fresh flag for each request, so a cancel meant for an earlier intent does not
            // affect this one. The worker keeps its own reference, as onDestroy drops the field.
            Cancellable flag = new CancelFlag();
            cancellable = flag;
            try {
                AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                audioCache.load(this, filename, flag);
                // A cancelled load is never registered, so a partly filled map is dropped and only
                // CANCELLED is sent.
                if (flag.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("net.mivorio.dev524178.app504308.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // The map is registered before LOADED is sent, so a receiver can fetch it by
                    // file name as soon as it hears the broadcast.
                    AudioCacheService.registerMap(filename, audioCache);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } catch (FileNotFoundException e) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // A null or empty file name is reported as ERROR without touching any file. Here the
            // request's extras are copied through putExtras(Intent).
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev524178.app504308.AudioCacheLoader.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent);
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // set up the task cancellation flags if we receive a cancel intent
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev524178.app504308.AudioCacheLoader.action.CANCEL")) {
                // Signals the flag of the load now running, if there is one. onHandleIntent checks
                // it once load() returns and then broadcasts CANCELLED.
                if (cancellable != null) {
                    cancellable.cancel();
                }
                this.stopSelf();
                // The cancel itself is no load request, so it is not queued.
                return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
