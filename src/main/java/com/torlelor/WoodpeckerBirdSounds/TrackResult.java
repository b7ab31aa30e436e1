package com.torlelor.WoodpeckerBirdSounds;

/**
 * A live stream server's status: the fields of its status page (7.html).
 */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    public TrackResult(int currentListeners, int streamStatus, int peakListeners,
        int maxListeners, int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one shared "no status" result; callers compare with it by identity.
     */
    public static TrackResult empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
