package com.torlelor.WoodpeckerBirdSounds;

/**
 * The cache state of one remote track: its status, whether its file is saved in the cache
 * folder, the file's name there, and the playback progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    /**
     * A fresh item for a URI the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
