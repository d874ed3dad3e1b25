package net.mivorio.dev524178.app504308;

/**
 * Receives the result of a {@link FileInfoTask} or {@link AssetInfoTask} on the main thread.
 */
public interface TrackInfoCallback {
    /** @param info the tags, or null when the source has none or cannot be read */
    void onTrackInfo(TrackInfo info);
}
