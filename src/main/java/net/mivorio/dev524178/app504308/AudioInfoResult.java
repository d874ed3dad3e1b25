package net.mivorio.dev524178.app504308;

/**
 * The figures of a SHOUTcast status page (7.html). {@link #empty()} is one shared instance that
 * stands for "no stream data"; the screens compare it by identity.
 */
public class AudioInfoResult {

    private static final AudioInfoResult EMPTY = new AudioInfoResult(0, 0, 0, 0, 0, 0, "");

    /** 1 when a source is on the air, 0 when the server is up but offline. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    AudioInfoResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    public static AudioInfoResult empty() {
        return EMPTY;
    }

    /** The song now on the air; never null, empty when the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
