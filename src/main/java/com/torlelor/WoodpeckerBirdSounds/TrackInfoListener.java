package com.torlelor.WoodpeckerBirdSounds;

/**
 * Receives the tags read by AssetMetadataTask or RemoteMetadataTask, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
