package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode. Items
 * keep their place in the list; next() and previous() walk the shuffled play order under SHUFFLE
 * and the list's own order otherwise.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the list moves on: the user asked for it, or the current track came to its end.
     */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * AUTOMATIC lists are built by the app from its resource arrays; CUSTOM ones are put together
     * otherwise.
     */
    public enum Type { AUTOMATIC, CUSTOM }

    public String id;
    public String title;
    /** Sub-folder of the app's assets that asset items are read from; null or empty for none. */
    public String folder;
    public AudioService.State state = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Type type = Type.AUTOMATIC;
    public String ownerClassName;
    public String description;
    public String genre;
    public String author;
    public String imagePath;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: list indexes in the order next() visits them under SHUFFLE. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && (i == currentIndex);
    }

    /**
     * Moves to the track after the current one in play order. A finished track is played again
     * under ONE_TRACK. Past the last track the list starts over unless repeat is OFF; then there
     * is no next track, the index stays and false is returned.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> walk = walkOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = walk.get(0);
            return true;
        }
        if ((repeatMode == RepeatMode.ONE_TRACK) && (trigger == Trigger.COMPLETION)) {
            return true;
        }
        int position = walk.indexOf(currentIndex) + 1;
        if (position >= walk.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = walk.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; before the first one it goes round
     * to the last unless repeat is OFF, in which case the index stays and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> walk = walkOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = walk.get(walk.size() - 1);
            return true;
        }
        int position = walk.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = walk.size() - 1;
        }
        currentIndex = walk.get(position);
        return true;
    }

    /**
     * The order next() and previous() walk: the play order under SHUFFLE, else the list's own.
     */
    private List<Integer> walkOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> inList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            inList.add(i);
        }
        return inList;
    }

    /**
     * Draws a new play order. The current track goes first, so the rest of the list follows it.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * The same items (by address and kind) walked in the same play order.
     */
    public boolean hasSameOrder(Playlist p) {
        if (p == null || p.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(p.items.get(i))) {
                return false;
            }
        }
        return order.equals(p.order);
    }

    /**
     * The same list, perhaps in another build or state: the ids are equal.
     */
    public boolean isSamePlaylist(Playlist p) {
        return (p != null) && ((p == this) || ((id != null) && id.equals(p.id)));
    }

    /**
     * The same content: id, title, folder and equal items in the same places. Position, modes and
     * player state are not compared.
     */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        if (!same(id, p.id) || !same(title, p.title) || !same(folder, p.folder)
                || (items.size() != p.items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * True when one of the list's track types names a podcast feed, which must be read before the
     * list can be shown.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ((AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST)
                    && (files[i] != null) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads an address the way items are read: a URL over HTTP, anything else from the app's
     * assets.
     */
    static InputStream openAddress(Context context, String address) throws IOException {
        if (address.startsWith("http://") || address.startsWith("https://")) {
            return new URL(address).openStream();
        }
        if (context == null) {
            throw new FileNotFoundException("No context to read the asset " + address);
        }
        return context.getAssets().open(address);
    }

    /**
     * Builds a playlist, either at once from a screen's resource arrays, or on a worker thread by
     * expanding the podcast feeds those arrays name. An expansion can be cancelled from another
     * thread; a cancelled or failed one builds nothing.
     */
    public static class PlaylistExpander {

        private enum Progress { PENDING, RUNNING, FINISHED }

        /**
         * The application context of the latest screen that built a list. The managers' expanders
         * are made from an id and title alone, and read asset feeds through it.
         */
        private static Context appContext;

        /** The id the built list gets. */
        public String name;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String genre;
        public String author;
        public String imagePath;

        private String title;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile Progress progress = Progress.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
            appContext = this.context;
        }

        public PlaylistExpander(String id, String title) {
            this.context = null;
            this.name = id;
            this.title = title;
        }

        /**
         * Takes the entries as they are, without reading feeds.
         */
        public PlaylistExpander fromResources(Context ctx, int files, int titles, int descriptions, int types) {
            Resources resources = ctx.getResources();
            String[] filesArr = resources.getStringArray(files);
            String[] titlesArr = resources.getStringArray(titles);
            String[] descriptionsArr = resources.getStringArray(descriptions);
            String[] typesArr = resources.getStringArray(types);
            for (int i = 0; i < filesArr.length; i++) {
                items.add(new AudioItem(filesArr[i], entry(titlesArr, i), entry(descriptionsArr, i),
                        AudioItem.Type.fromString(entry(typesArr, i))));
            }
            return this;
        }

        /**
         * Reads each podcast feed among the entries and puts its episodes in the feed's place;
         * other entries are kept as they are. A feed that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (cancelled) {
                return this;
            }
            progress = Progress.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type itemType = AudioItem.Type.fromString(entry(types, i));
                    if (itemType == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), itemType));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                progress = Progress.FINISHED;
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return ((values != null) && (i < values.length)) ? values[i] : null;
        }

        /**
         * RSS 2.0: the channel's title, description, author and image fill the list's fields
         * that are still empty; every item with an enclosure becomes a downloadable track.
         */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            InputStream in = openAddress((context != null) ? context : appContext, address);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                List<String> path = new ArrayList<>();
                String itemTitle = null, itemDescription = null, itemUri = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                        path.add(tag);
                        if ("item".equals(tag)) {
                            itemTitle = itemDescription = itemUri = null;
                        } else if ("item".equals(parent)) {
                            if ("title".equals(tag)) {
                                itemTitle = parser.nextText();
                                path.remove(path.size() - 1);
                            } else if ("description".equals(tag)) {
                                itemDescription = parser.nextText();
                                path.remove(path.size() - 1);
                            } else if ("enclosure".equals(tag)) {
                                itemUri = parser.getAttributeValue(null, "url");
                            }
                        } else if ("channel".equals(parent)) {
                            if ("title".equals(tag)) {
                                title = fill(title, parser.nextText());
                                path.remove(path.size() - 1);
                            } else if ("description".equals(tag)) {
                                description = fill(description, parser.nextText());
                                path.remove(path.size() - 1);
                            } else if ("itunes:author".equals(tag) || "managingEditor".equals(tag)) {
                                author = fill(author, parser.nextText());
                                path.remove(path.size() - 1);
                            } else if ("itunes:image".equals(tag)) {
                                imagePath = fill(imagePath, parser.getAttributeValue(null, "href"));
                            }
                        } else if ("image".equals(parent) && "url".equals(tag)) {
                            imagePath = fill(imagePath, parser.nextText());
                            path.remove(path.size() - 1);
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(parser.getName()) && (itemUri != null) && (itemUri.length() > 0)) {
                            items.add(new AudioItem(itemUri, itemTitle, itemDescription, AudioItem.Type.REMOTE));
                        }
                        if (!path.isEmpty()) {
                            path.remove(path.size() - 1);
                        }
                    }
                    event = parser.next();
                }
            } finally {
                in.close();
            }
        }

        private static String fill(String current, String value) {
            if ((current != null) && (current.length() > 0)) {
                return current;
            }
            return (value != null) ? value.trim() : null;
        }

        /**
         * The list, or null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(name, title);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.imagePath = imagePath;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }
    }

    /**
     * A playlist in an app-private JSON file: load() reads the file and its save time
     * (timestamp), readPlaylist() then makes the list; save() writes it. Setting state to
     * CANCELLED from another thread stops a read in progress.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; unreadable content throws IOException.
         */
        public void load(Context ctx, String name) throws IOException {
            if (!begin()) {
                return;
            }
            InputStream in = null;
            try {
                in = ctx.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                end();
            } catch (JSONException e) {
                fail();
                throw new IOException("Bad playlist file " + name, e);
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * The list read by load().
         */
        public Playlist readPlaylist(Context ctx) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null));
                p.folder = json.optString("folder", null);
                p.type = Type.valueOf(json.getString("type"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.ownerClassName = json.optString("ownerClassName", null);
                p.description = json.optString("description", null);
                p.genre = json.optString("genre", null);
                p.author = json.optString("author", null);
                p.imagePath = json.optString("imagePath", null);
                JSONArray itemsArr = json.getJSONArray("items");
                for (int i = 0; i < itemsArr.length(); i++) {
                    JSONObject record = itemsArr.getJSONObject(i);
                    AudioItem item = new AudioItem(record.optString("uri", null), record.optString("title", null),
                            record.optString("description", null), AudioItem.Type.valueOf(record.getString("type")));
                    item.artist = record.optString("artist", null);
                    item.album = record.optString("album", null);
                    item.year = record.optString("year", null);
                    p.items.add(item);
                }
                JSONArray orderArr = json.getJSONArray("order");
                for (int i = 0; i < orderArr.length(); i++) {
                    p.order.add(orderArr.getInt(i));
                }
                if (p.order.size() != p.items.size()) {
                    throw new IOException("Bad play order in playlist file");
                }
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context ctx, String name) throws IOException {
            if (!begin()) {
                throw new InterruptedIOException("Saving " + name + " was cancelled");
            }
            try {
                long now = System.currentTimeMillis();
                JSONObject o = toJson(now);
                OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                timestamp = now;
                end();
            } catch (JSONException e) {
                fail();
                throw new IOException("Cannot write playlist " + name, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private JSONObject toJson(long now) throws JSONException, IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            JSONObject o = new JSONObject();
            o.put("timestamp", now);
            o.put("id", playlist.id);
            o.put("title", playlist.title);
            o.put("folder", playlist.folder);
            o.put("type", playlist.type.name());
            o.put("shuffleMode", playlist.shuffleMode.name());
            o.put("repeatMode", playlist.repeatMode.name());
            o.put("ownerClassName", playlist.ownerClassName);
            o.put("description", playlist.description);
            o.put("genre", playlist.genre);
            o.put("author", playlist.author);
            o.put("imagePath", playlist.imagePath);
            o.put("currentIndex", playlist.currentIndex);
            JSONArray itemsArr = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject record = new JSONObject();
                record.put("uri", item.uri);
                record.put("title", item.title);
                record.put("description", item.description);
                record.put("artist", item.artist);
                record.put("album", item.album);
                record.put("year", item.year);
                record.put("type", item.type.name());
                itemsArr.put(record);
            }
            o.put("items", itemsArr);
            o.put("order", new JSONArray(playlist.order));
            return o;
        }

        /** Starts the work unless it was cancelled first. */
        private synchronized boolean begin() {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        /** A cancel that came while running is kept. */
        private synchronized void end() {
            if (state == FileState.RUNNING) {
                state = FileState.FINISHED;
            }
        }

        private synchronized void fail() {
            if (state == FileState.RUNNING) {
                state = FileState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }
    }
}
