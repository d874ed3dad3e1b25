package net.mivorio.dev524178.app504308;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file (a path, or an address such as http://...) with
 * {@link MediaMetadataRetriever} and hands them to the callback on the main thread; null when the
 * source has no tags or cannot be read.
 */
public class FileInfoTask extends ActiveTask {

    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if ((info.artist == null) && (info.album == null) && (info.year == null)
                    && (info.genre == null)) {
                return null;
            }
            return info;
        } catch (RuntimeException e) {
            // A source the retriever cannot open has no tags to show.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A plain path is opened as a file; anything with a scheme goes through the address form.
     */
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        String path = (String) source;
        if (path.contains("://")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(path);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
