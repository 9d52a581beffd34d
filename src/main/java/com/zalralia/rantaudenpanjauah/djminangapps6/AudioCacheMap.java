package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a uri to its CacheItem, holding at most maxEntries items. When one more is added, the
 * oldest entry goes, and its file is deleted and reported to the deleteListener. The methods are
 * synchronized because the saver, the updater and the soundboard's sync task use a map from
 * background threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from, String to, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (this.size() <= maxEntries) {
                    return false;
                }
                AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(String from, String path) {
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (this.deleteListener != null) {
                this.deleteListener.onDeleted(from, path, success);
            }
        }
    }

    private CacheItem obtain(String from) {
        CacheItem item = this.items.get(from);
        if (item == null) {
            item = new CacheItem();
            this.items.put(from, item);
        }
        return item;
    }

    public synchronized void setProgress(String from, int progress) {
        this.obtain(from).progress = progress;
    }

    public synchronized void update(String from, int progress, CacheItem.Status status) {
        this.obtain(from).progress = progress;
        this.setStatus(from, status);
    }

    /**
     * The statusListener is told of every call, also when the status stays the same.
     */
    public synchronized void setStatus(String from, CacheItem.Status status) {
        this.obtain(from).state = status;
        if (this.statusListener != null) {
            this.statusListener.setItemState(from, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String from) {
        return this.getItem(from).state;
    }

    public synchronized void setCached(String from, boolean cached) {
        this.obtain(from).downloaded = cached;
    }

    public synchronized boolean isCached(String from) {
        return this.getItem(from).downloaded;
    }

    public synchronized void setPath(String from, String path) {
        this.obtain(from).filePath = path;
    }

    public synchronized String getPath(String from) {
        return this.getItem(from).filePath;
    }

    /**
     * The path a download of the item writes to: its own path, or a new one while it has none.
     */
    public synchronized String getTempPath(String from) {
        String path = this.getPath(from);
        return path.length() > 0 ? path : this.generatePath(from);
    }

    /**
     * A file in the cache directory named after the uri's last path segment, prefixed with the
     * uri's hash so that equal names from different uris do not collide.
     */
    public String generatePath(String from) {
        String name = from;
        int queryPos = name.indexOf('?');
        if (queryPos >= 0) {
            name = name.substring(0, queryPos);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(this.getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zalralia.rantaudenpanjauah.djminangapps6/cache/audio").getAbsolutePath();
    }

    /**
     * An unknown uri gives a new empty item that is not added to the map.
     */
    public synchronized CacheItem getItem(String from) {
        CacheItem item = this.items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String from) {
        return this.items.containsKey(from);
    }

    /**
     * Copies every entry of the other map into this one; for a uri both hold, the other map's
     * entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    /**
     * Writes one line per entry, oldest first: uri, downloaded, status, progress and path,
     * separated by tabs.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.downloaded + "\t" + item.state.name() + "\t"
                        + item.progress + "\t" + item.filePath + "\n");
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by save into a new map without listeners. A missing file throws
     * FileNotFoundException; a line not in the saved form throws a RuntimeException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.downloaded = Boolean.parseBoolean(fields[1]);
                item.state = CacheItem.Status.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                cacheMap.items.put(fields[0], item);
            }
        } finally {
            in.close();
        }
        return cacheMap;
    }
}
