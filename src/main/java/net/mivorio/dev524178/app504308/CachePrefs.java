package net.mivorio.dev524178.app504308;

/**
 * The offline cache settings that AudioCacheService and the screens read. All are on: downloaded
 * files are kept, queued downloads resume when a screen syncs its cache, and downloads are allowed.
 */
public final class CachePrefs {

    static volatile boolean cacheEnabled = true;
    static volatile boolean autoResumeEnabled = true;
    static volatile boolean downloadAllowed = true;

    private CachePrefs() {
    }

    /** Whether downloaded files are kept; when off, the screens' sync drops their records. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether a screen's cache sync starts the downloads still marked QUEUED again. */
    public static boolean isAutoResumeEnabled() {
        return autoResumeEnabled;
    }

    /** Whether AudioCacheService may download or delete cached files. */
    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }
}
