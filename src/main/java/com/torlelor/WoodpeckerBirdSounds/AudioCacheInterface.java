package com.torlelor.WoodpeckerBirdSounds;

/**
 * What an audio cache offers its users: for now the listener it reports status changes to.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
