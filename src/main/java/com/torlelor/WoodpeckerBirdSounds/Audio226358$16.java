package com.torlelor.WoodpeckerBirdSounds;

/**
 * Download callback tied to one AudioItem; it passes the track result to the outer class.
 */
final class Audio226358$16 implements Downloader.DownloadListener {
    final Audio226358 outer;
    final AudioItem item;

    Audio226358$16(Audio226358 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult aTR) {
        this.outer.onTrackInfoLoaded(this.item, aTR);
    }

    @Override
    public final void onError(String aS, int aInt) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other codes are dropped.
        if (aInt == -3 || aInt == -1) {
            this.outer.lastBadHtml = aS;
        }

    }
}
