package com.torlelor.WoodpeckerBirdSounds;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One CacheItem per remote URI, oldest first and at most maxSize of them. The files it names lie
 * in the cache folder; the map itself is written to and read from a file in the app's private
 * files by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteFinished(String uri, String path, boolean succeeded);
    }

    /**
     * The "no map" sentinel; it keeps no entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheInterface.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the URI's file was downloaded and is kept (the item's saved flag).
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Sets the status, adding the URI when untracked; a changed status goes to statusListener.
     */
    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = track(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setDownloaded(String uri, boolean saved) {
        track(uri).saved = saved;
    }

    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    public synchronized void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        track(uri).fileName = fileName;
    }

    /**
     * The absolute path of a tracked URI's file, "" while it has none. A key the map does not
     * track is taken as a file name in the cache folder.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * A file name for the URI in the cache folder: the hash of the URI and its last path segment,
     * e.g. "5d41402a_song.mp3".
     */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" +
            (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    /**
     * The cache folder, "audio_cache" in the app's cache directory: Android points java.io.tmpdir
     * at Context.getCacheDir() when it starts the app's process, so no Context is needed here.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Takes over every entry of other; they replace this map's entries for the same URIs.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            evict();
        }
    }

    /**
     * Writes every entry, oldest first.
     */
    synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of a file written by write.
     */
    synchronized void read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        } finally {
            in.close();
        }
    }

    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /**
     * Drops the oldest entries beyond maxSize; their files are deleted and the deletions
     * reported to deleteListener.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            final String uri = iterator.next().getKey();
            final String path = getFilePath(uri);
            iterator.remove();
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteFinished(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
