package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's records, keyed by source address, in the order they were added; at most
 * capacity of them are kept and the oldest goes first, its downloaded file with it. Files live in
 * one cache folder on external storage. A map is saved to, and loaded from, an app-private file
 * as JSON. Callers on several threads share a map, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when a file goes because its record left the map; wasRemoved is false when the file
     * could not be deleted.
     */
    public interface MapListener {
        void onFileDeleted(String key, String filePath, boolean wasRemoved);
    }

    /** Stands for "no map"; AudioCacheService replaces it before writing to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    MapListener mapListener;
    CacheListener.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;
    private final String location = new File(Environment.getExternalStorageDirectory(), "Mivorio/AudioCache").getAbsolutePath();

    public AudioCacheMap(final int capacity, MapListener mapListener) {
        this.mapListener = mapListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    dropFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void dropFile(String key, CacheItem item) {
        if (item.available && item.filePath.length() > 0) {
            File file = new File(item.filePath);
            boolean removed = !file.exists() || file.delete();
            if (mapListener != null) {
                mapListener.onFileDeleted(key, item.filePath, removed);
            }
        }
    }

    private CacheItem find(String fromUri, boolean create) {
        CacheItem item = items.get(fromUri);
        if (item == null && create && fromUri != null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** The cache folder. */
    public String getLocation() {
        return location;
    }

    public synchronized boolean containsKey(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The record for fromUri, or CacheItem.empty() when there is none. */
    public synchronized CacheItem get(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return get(fromUri).status;
    }

    public synchronized String getFileName(String fromUri) {
        return get(fromUri).fileName;
    }

    public synchronized String getFileLocation(String fromUri) {
        return get(fromUri).filePath;
    }

    /** True when the record says its downloaded file is available. */
    public synchronized boolean isDownloaded(String fromUri) {
        return get(fromUri).available;
    }

    /** Sets the status, adding a record when there is none, and tells the status listener of a change. */
    public void setStatus(String fromUri, CacheItem.Status status) {
        boolean changed;
        CacheListener.StatusListener listener;
        synchronized (this) {
            CacheItem item = find(fromUri, true);
            if (item == null) {
                return;
            }
            changed = item.status != status;
            item.status = status;
            listener = statusListener;
        }
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setExists(String fromUri, boolean exists) {
        CacheItem item = find(fromUri, false);
        if (item != null) {
            item.available = exists;
        }
    }

    /** Sets the saved play position of a known record. */
    public synchronized void setPosition(String fromUri, int position) {
        CacheItem item = find(fromUri, false);
        if (item != null) {
            item.position = position;
        }
    }

    public void setPositionAndStatus(String fromUri, int position, CacheItem.Status status) {
        setStatus(fromUri, status);
        setPosition(fromUri, position);
    }

    /** Records where fromUri's file is kept, adding a record when there is none. */
    public synchronized void setFileLocation(String fromUri, String filePath) {
        CacheItem item = find(fromUri, true);
        if (item != null) {
            item.filePath = filePath;
            item.fileName = new File(filePath).getName();
        }
    }

    /**
     * A path in the cache folder for fromUri's file that no file and no record uses yet: the name
     * the address gives, with "-1", "-2", ... before the extension when that is taken.
     */
    public synchronized String createFileLocation(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(location, name);
        for (int n = 1; file.exists() || isUsed(file.getAbsolutePath()); n++) {
            file = new File(location, base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsed(String filePath) {
        for (CacheItem item : items.values()) {
            if (filePath.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /** Takes in other's records; where both know an address, other's record wins. */
    public void mergeMap(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.filePath = from.filePath;
                item.status = from.status;
                item.position = from.position;
                item.available = from.available;
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Replaces this map's records with those of the app-private file name. A missing file throws
     * FileNotFoundException. When cancelled midway the map holds part of the records.
     */
    public void load(Context context, String name, Cancellable cancellable) throws IOException {
        String text;
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONArray records = json.getJSONArray("items");
            synchronized (this) {
                items.clear();
                for (int i = 0; i < records.length() && (cancellable == null || !cancellable.isCancelled()); i++) {
                    JSONObject record = records.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = record.optString("fileName");
                    item.filePath = record.optString("filePath");
                    item.status = CacheItem.Status.valueOf(record.optString("status", CacheItem.Status.NONE.name()));
                    item.position = record.optInt("position");
                    item.available = record.optBoolean("available");
                    items.put(record.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + name, e);
        }
    }

    /**
     * Writes this map's records to the app-private file name. When cancelled before the write,
     * the file is left as it was.
     */
    public void save(Context context, String name, Cancellable cancellable) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            JSONArray records = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (cancellable != null && cancellable.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    JSONObject record = new JSONObject();
                    record.put("uri", entry.getKey());
                    record.put("fileName", item.fileName);
                    record.put("filePath", item.filePath);
                    record.put("status", item.status.name());
                    record.put("position", item.position);
                    record.put("available", item.available);
                    records.put(record);
                }
            }
            json.put("items", records);
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + name, e);
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
