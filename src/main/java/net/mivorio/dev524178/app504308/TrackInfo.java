package net.mivorio.dev524178.app504308;

/**
 * Tags read from a file or an asset; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
