package com.torlelor.WoodpeckerBirdSounds;

/**
 * The callbacks of an audio cache: a StatusListener hears of every status change of an entry.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
