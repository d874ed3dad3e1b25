/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request's
 * extras give a source URI and a target path, and the service reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through local broadcasts. Each broadcast carries a copy of the
 * starting intent's extras. onStartCommand runs on the main thread and handles CANCEL at once by
 * setting volatile flags on the service and on the current progress listener, which the worker
 * then reads. onCreate must set localBroadcastManager before any broadcast is sent.
 */
package net.mivorio.dev524178.app504308;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper assumes it is non-null.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Listener for the running download, replaced by each downloadFile call and flagged from other
     * threads by a cancel or by onDestroy.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Reset at the start of each request and read after downloadFile returns, to report CANCELLED
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the latest request, which cancel requests are matched against. They are
     * not cleared when a download ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        // Name given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null after
     * broadcasting ERROR on IOException, or when fromUri or toPath is null. Throws
     * IllegalArgumentException when toPath is a directory and no file name can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);

            // Determine if a filename is present at the end of the URI
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    outputFile = new File(outputFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Short circuit
            if (!overwrite && outputFile.exists()) {
                // No DOWNLOADING broadcast is sent here; onHandleIntent then reports DOWNLOADED
                // for the existing file.
                return outputFile;
            }

            // Keeps the Wi-Fi radio active for the duration of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uox) {
                        // A failed acquire is only logged, and the download continues without the
                        // lock.
                        uox.printStackTrace();
                    }
                }

                String outputPath = outputFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Copies the caller's extras so receivers can match the broadcast to their
                    // request. FROM_URI and TO_PATH are written afterwards and override same-named
                    // extras.
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", outputPath);
                localBroadcastManager.sendBroadcast(broadcast);

                // Assigned before the download starts so a cancel arriving mid-transfer can reach
                // it. It gets its own copy of the intent.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return outputFile;
            } catch (IOException iox) {
                iox.printStackTrace();
                // Falls through to return null; the finally block releases the lock on this path
                // and on success.
                broadcastError(fromUri, iox.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null) {
                    // The lock may not be held if acquire threw.
                    if (wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev524178.app504308.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so an in-flight download sees the
        // cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and downloads nothing; the next download starts
        // uncancelled.
        if ("net.mivorio.dev524178.app504308.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("net.mivorio.dev524178.app504308.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev524178.app504308.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev524178.app504308.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even if a file
            // was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                String outputPath = file.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.TO_PATH", outputPath);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Sent when FROM_URI or TO_PATH is missing; fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("net.mivorio.dev524178.app504308.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("net.mivorio.dev524178.app504308.extra.FROM_URI");
                    // A cancel without FROM_URI targets whatever is current. An empty FROM_URI
                    // matches nothing, and any other value must equal the current URI.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
                        long timestamp = intent.getLongExtra("net.mivorio.dev524178.app504308.extra.TIMESTAMP", 0);
                        // Ignored only when both timestamps are set and the cancel is older. For
                        // example, with the current download at 200, a cancel stamped 100 is
                        // ignored, while one stamped 300 or 0 applies.
                        if (!(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)) {
                            cancelled = true;
                            if (progressListener != null) {
                                progressListener.cancelled = true;
                            }
                            // Uses the service's current URI, which may belong to an already
                            // finished download or be null if none has run.
                            broadcastCancelled(this.fromUri, intent);
                        }
                    }
                }
            }
        }
        // Cancel requests still pass to IntentService, so they are queued too; onHandleIntent skips
        // them, and the downloads queued around them still run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards byte counts as PROGRESS broadcasts and hands the cancel flag back to Downloader on
     * each report.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {

        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getReportInterval() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long numRead) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev524178.app504308.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.FROM_URI", fromUri);
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.PROGRESS_BYTES", numRead);
                broadcast.putExtra("net.mivorio.dev524178.app504308.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
