package net.mivorio.dev524178.app504308;

/**
 * One record of the offline cache, keyed in AudioCacheMap by the source address: the local file's
 * name and full path, the download or playback status, the saved play position and whether the
 * downloaded file is available on storage.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String fileName = "";
    String filePath = "";
    public Status status = Status.NONE;
    int position;
    public boolean available;

    /**
     * A record for an address the cache does not know: no file, status NONE, not available. Each
     * call gives a new instance, so a caller's changes never reach another caller.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
