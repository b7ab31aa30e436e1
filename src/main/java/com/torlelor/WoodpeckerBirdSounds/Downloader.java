package com.torlelor.WoodpeckerBirdSounds;

/**
 * Holds the callback of the live stream status fetch.
 */
public final class Downloader {

    private Downloader() {
    }

    /**
     * Receives the result of ShoutcastInfoTask on the main thread. A failed fetch first reports
     * onError with the stream URI and a code, then onTrackResult with TrackResult.empty().
     */
    public interface DownloadListener {
        void onTrackResult(TrackResult result);

        void onError(String uri, int code);
    }
}
