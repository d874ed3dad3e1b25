package net.mivorio.dev524178.app504308;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, read from the track-type strings of the resource arrays ("asset", "file",
     * "remote", "stream", "podcast").
     */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing type string counts as a remote file.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.REMOTE;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * The shared item with no address; it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Tracks addressed over the network (downloads and live streams); their address is worth
     * showing to the user.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The same track: same address and kind. Titles and descriptions may differ between two
     * builds of a list.
     */
    public boolean matches(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type);
    }

    /**
     * Equal in every field; two nulls are equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return same(a.uri, b.uri) && same(a.title, b.title) && same(a.description, b.description)
                && same(a.artist, b.artist) && same(a.album, b.album) && same(a.year, b.year)
                && (a.type == b.type);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
