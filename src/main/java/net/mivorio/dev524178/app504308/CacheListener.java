package net.mivorio.dev524178.app504308;

/**
 * Something that follows the offline cache. AudioCacheService is one; its StatusListener hears of
 * every status change of a cached item.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
